package r9

import java.util.concurrent.CancellationException

/**
 * 不可取消、始终处于活动状态的 job，不支持父子关系。
 */
public object z2_2 : q8.a_2(l2.k), l2 {

    /**
     * Always `false` (cannot be cancelled).
     */
    override val isCancelled get() = false

    /**
     * Always `true` (cannot be cancelled, so always active).
     */
    override val isActive get() = true

    /**
     * Always `false` (never completes).
     */
    public override fun g(): Boolean = false

    /** Ignored
     * This function is ignored, and always returns `false`.
     */
    @i8.k_2(level = i8.m_2.HIDDEN, message = "Since 1.2.0, binary compatibility with versions <= 1.1.x")
    public override fun c(cause: Throwable?): Boolean = false

    /** Ignored
     * This function is ignored.
     */
    @g2_2 public override fun start(): Boolean = false

    /** Ignored
     * This function is ignored.
     */
    @g2_2 public override fun b(e1: CancellationException?) {}

    /**
     * Does nothing.
     */
    @JvmStatic @g2_2 fun V() { }

    /**
     * Always throws [UnsupportedOperationException].
     */
    @g2_2 public override suspend fun G(): Unit =
        throw UnsupportedOperationException("This job is always active")

    /**
     * Always throws [UnsupportedOperationException], as G() does. This job never completes (g() is
     * always false), so a0() has nothing to return. Code that may get this object as an [l2] must
     * not call it expecting a value.
     */
    public override fun a0(): aa.c_2 =
        throw UnsupportedOperationException("This job is always active")

    /**
     * Always returns [a3_2.a]
     */
    @g2_2 public override fun N(invokeImmediately: Boolean, onCancelling: Boolean, handler: (Throwable) -> Unit): m1_2 = a3_2.a

    /**
     * Always returns [a3_2.a]
     */
    @g2_2 override fun j0(handler: (Throwable) -> Unit): m1_2 = a3_2.a

    /**
     * Always throws [IllegalStateException].
     */
    @g2_2
    public override fun D(): CancellationException =
        throw IllegalStateException("This job is always active")

    /**
     * Always returns empty sequence.
     */
    public override fun s(): l9.m_2<l2> = l9.s_2.g()

    /**
     * Always returns [a3_2.a]
     */
    @g2_2 public override fun m(child: v_2): t_2 = a3_2.a

    /**
     * Does nothing.
     */
    @JvmStatic @g2_2 fun w0() {}
    /**
     * Does nothing.
     */
    @JvmStatic @g2_2 fun x0() {}
    /**
     * Does nothing.
     */
    @JvmStatic @g2_2 fun y0() {}


    /**
     * Returns "NonCancellable".
     */
    public override fun toString(): String = "NonCancellable"
}
