package quavefen.json

import kotlin.math.absoluteValue
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

/**
 * A small streaming JSON encoder.
 *
 * emits valid JSON text into its [buffer]:
 * strings are quoted and escaped, numbers written as given, structures opened and closed
 * explicitly.
 * Structure errors fail fast at the call site: writing a value where a name is required,
 * mismatched `end` calls, more than one root value, and non-finite numbers.
 *
 * User code never constructs this directly, use the [Sync]/[Async] variants instead,
 * they buffer and [flush] on demand.
 */
public sealed class JsonWriter private constructor() {
  /**
   * flush never clears this buffer. Draining it is left to onFlush.
   */
  public val buffer: Buffer = Buffer()

  /**
   * A synchronous JSON writer;
   * [buffer] accumulates the encoded bytes until [flush] hands them to [onFlush].
   */
  public class Sync(
    private val onFlush: (JsonWriter) -> Unit = {},
  ) : JsonWriter() {
    /** Hands the buffered bytes to [onFlush]. Callable any number of times, at any point. */
    public fun flush() {
      onFlush(this)
    }
  }

  /**
   * An asynchronous JSON writer;
   * [buffer] accumulates the encoded bytes until [flush] hands them to [onFlush].
   */
  public class Async(
    private val onFlush: suspend (JsonWriter) -> Unit = {},
  ) : JsonWriter() {
    /** Hands the buffered bytes to [onFlush]. Callable any number of times, at any point. */
    public suspend fun flush() {
      onFlush(this)
    }
  }

  private class Scope(
    /** True inside an object, false inside an array. */
    val isObject: Boolean,
  ) {
    /** Elements/members written so far, drives separators. */
    var count: Int = 0
    /** True right after `name(...)`, requires a value. */
    var pendingName: Boolean = false
  }

  /**
   * The innermost open scope is last. An empty stack means top level.
   */
  private val stack = ArrayDeque<Scope>()
  private var rootWritten = false

  /**
   * Opens an object: `{`.
   *
   * Pair with [endObject].
   *
   * Throws where a value is not allowed, e.g. inside an object without a preceding `name()`.
   */
  public fun beginObject(): JsonWriter = open('{'.code, isObject = true)

  /**
   * Closes the current object: `}`.
   *
   * Throws on a mismatched/unbalanced call, or closing right after `name()` (value missing).
   */
  public fun endObject(): JsonWriter {
    val scope = checkNotNull(stack.removeLastOrNull()) { "endObject() without beginObject()" }
    check(scope.isObject) { "endObject() closing an array" }
    check(!scope.pendingName) { "endObject() after name() with no value" }
    buffer.writeByte('}'.code)
    return this
  }

  /**
   * Opens an array: `[`.
   *
   * Pair with [endArray].
   *
   * Throws where a value is not allowed, e.g. inside an object without a preceding `name()`.
   */
  public fun beginArray(): JsonWriter = open('['.code, isObject = false)

  /**
   * Closes the current array: `]`.
   *
   * Throws on a mismatched/unbalanced call.
   */
  public fun endArray(): JsonWriter {
    val scope = checkNotNull(stack.removeLastOrNull()) { "endArray() without beginArray()" }
    // pendingName is never set in an array, so there is no check for it here.
    check(!scope.isObject) { "endArray() closing an object" }
    buffer.writeByte(']'.code)
    return this
  }

  /**
   * Writes an object member name, must precede exactly one value.
   *
   * Throws outside an object, and when a name is already pending.
   */
  public fun name(name: String): JsonWriter {
    val scope = stack.lastOrNull()
    check(scope != null && scope.isObject) { "name() only inside an object" }
    check(!scope.pendingName) { "name() twice without a value" }
    // The name writes the member separator itself, which is why beforeValue adds none for object
    // values.
    if (scope.count > 0) buffer.writeByte(','.code)
    scope.count++
    scope.pendingName = true
    writeString(name)
    buffer.writeByte(':'.code)
    return this
  }

  /** Writes a string scalar, or `null` for [value] null. */
  public fun value(value: String?): JsonWriter {
    beforeValue()
    if (value == null) buffer.write(NULL) else writeString(value)
    return this
  }

  /** Writes an integer number with full [Long] precision. */
  public fun value(value: Long): JsonWriter {
    beforeValue()
    // Uses the full Long range, including MIN_VALUE, with no conversion to Double.
    buffer.writeDecimalLong(value)
    return this
  }

  /** Writes an integer; exact (no float conversion). */
  public fun value(value: Int): JsonWriter = value(value.toLong())

  /**
   * Writes a floating point number in its [Double.toString] form.
   *
   * Throws for non-finite values, there is no JSON representation for them.
   */
  public fun value(value: Double): JsonWriter {
    // A NaN compares false and an infinity exceeds MAX_VALUE, so both fail here, before anything
    // is written.
    require(value.absoluteValue <= Double.MAX_VALUE) { "JSON numbers must be finite: $value" }
    beforeValue()
    buffer.writeUtf8(value.toString())
    return this
  }

  /** Writes `true` or `false`. */
  public fun value(value: Boolean): JsonWriter {
    beforeValue()
    buffer.write(if (value) TRUE else FALSE)
    return this
  }

  /**
   * Writes a `null` value.
   *
   * Throws where a value is not expected.
   */
  public fun nullValue(): JsonWriter {
    beforeValue()
    buffer.write(NULL)
    return this
  }

  private fun open(
    brace: Int,
    isObject: Boolean,
  ): JsonWriter {
    // Placement is checked against the enclosing scope before the new scope is pushed.
    beforeValue()
    buffer.writeByte(brace)
    stack.addLast(Scope(isObject))
    return this
  }

  /**
   * Validates placement of a value token, as a root value, an array element,
   * or an object value (which pairs with the pending name), and writes the `,` separator.
   */
  private fun beforeValue() {
    val scope = stack.lastOrNull()
    if (scope == null) {
      // This is set by scalars and by opening a structure alike, so a second top-level value
      // throws even after the first one has closed.
      check(!rootWritten) { "a JSON document has a single root value" }
      rootWritten = true
      return
    }
    if (scope.isObject) {
      check(scope.pendingName) { "a value in an object must follow name()" }
      // Clearing the flag pairs exactly one value with each name.
      scope.pendingName = false
    } else {
      if (scope.count > 0) buffer.writeByte(','.code)
      scope.count++
    }
  }

  /** Writes [s] as a quoted JSON string with RFC 8259 escaping; runs of clean
   *  characters are copied in bulk between escapes. */
  private fun writeString(s: String) {
    buffer.writeByte('"'.code)
    var runStart = 0
    for (i in s.indices) {
      val c = s[i]
      // Only the quote, the backslash and control characters are escaped. Everything else,
      // including non-ASCII text, is copied as UTF-8.
      if (c == '"' || c == '\\' || c.code < 0x20) {
        // Flush the unescaped run before the escape so the output keeps the input's order.
        if (i > runStart) buffer.writeUtf8(s, runStart, i)
        buffer.writeByte('\\'.code)
        when (c) {
          '"' -> buffer.writeByte('"'.code)
          '\\' -> buffer.writeByte('\\'.code)
          '\b' -> buffer.writeByte('b'.code)
          '\u000C' -> buffer.writeByte('f'.code)
          '\n' -> buffer.writeByte('n'.code)
          '\r' -> buffer.writeByte('r'.code)
          '\t' -> buffer.writeByte('t'.code)
          else -> {
            buffer.writeByte('u'.code)
            buffer.writeByte('0'.code)
            buffer.writeByte('0'.code)
            buffer.writeByte("0123456789abcdef"[c.code shr 4 and 0xf].code)
            buffer.writeByte("0123456789abcdef"[c.code and 0xf].code)
          }
        }
        // Restart the run after the escaped character so it is not copied a second time.
        runStart = i + 1
      }
    }
    // An empty string writes just the two quotes.
    if (s.length > runStart) buffer.writeUtf8(s, runStart, s.length)
    buffer.writeByte('"'.code)
  }

  private companion object {
    val NULL: ByteString = "null".encodeUtf8()
    val TRUE: ByteString = "true".encodeUtf8()
    val FALSE: ByteString = "false".encodeUtf8()
  }
}
