package r9

import java.util.concurrent.CancellationException

/**
 * Subclass of [CancellationException] that carries the cancelled [l2] as the [a] property.
 */
public class z3_2(
    message: String,
    /**
     * The cancelled job.
     */
    @JvmField
    val a: l2?
) : CancellationException(message), j0_2<z3_2> {

    public constructor(message: String) : this(message, null)

    public override fun a(): z3_2? {
        // A null message becomes an empty string, and the copy keeps the same job in [a].
        val copy = z3_2(message ?: "", a)
        copy.initCause(this)
        return copy
    }
}
