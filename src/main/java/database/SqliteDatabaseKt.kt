/*
 * Runs body inside a transaction and marks it successful only if body returns normally.
 */
package database

import android.database.sqlite.SQLiteDatabase

/**
 * 将数据库执行置于事务环境
 *
 * @receiver 数据库实例，一般是[SQLiteOpenHelper.getWritableDatabase]
 * @param exclusive 独占模式执行事务
 * @param body 在事务中执行的方法
 */
inline fun <T> SQLiteDatabase.inTransaction(exclusive: Boolean = true, body: SQLiteDatabase.() -> T): T {
    // Exclusive mode is the default; otherwise a non-exclusive transaction is started.
    if (exclusive) {
        beginTransaction()
    } else {
        beginTransactionNonExclusive()
    }
    try {
        val result = body()
        setTransactionSuccessful()
        return result
    } finally {
        // Always ends the transaction; if body threw, it is rolled back and the exception
        // propagates.
        endTransaction()
    }
}
