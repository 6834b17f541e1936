/*
 * Tests that JsonWriter builds compact JSON in its buffer through chained calls, rejects calls
 * that break object, array or name nesting, and passes itself to an on-flush callback when flush
 * is called. Async takes a suspending callback, so its flush runs inside runBlocking.
 */
package quavefen.json

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

public class JsonWriterTest {
  @Test
  public fun syncWritesNestedDocumentAndFlushes() {
    var flushed: String? = null
    // The callback reads the buffer the writer filled, so flushed holds the document only after
    // flush runs.
    val writer = JsonWriter.Sync { flushed = it.buffer.readUtf8() }
    writer.beginObject()
      .name("s").value("x")
      .name("list").beginArray()
      .value(1)
      .beginObject()
      .name("min").value(Long.MIN_VALUE)
      .name("d").value(1.5)
      .name("b").value(true)
      .name("n").value(null as String?)
      .name("nv").nullValue()
      .endObject()
      .value(false)
      .endArray()
      .endObject()
    writer.flush()
    assertEquals(
      """{"s":"x","list":[1,{"min":-9223372036854775808,"d":1.5,"b":true,"n":null,"nv":null},false]}""",
      flushed,
    )
  }

  @Test
  public fun stringsAreEscaped() {
    val writer = JsonWriter.Sync()
    writer.value("a\"b\\c\nd\u0001e\u001ff\u00e9")
    assertEquals("\"a\\\"b\\\\c\\nd\\u0001e\\u001ff\u00e9\"", writer.buffer.readUtf8())
  }

  @Test
  public fun asyncFlushCallsSuspendingOnFlush() {
    var flushed: String? = null
    val writer = JsonWriter.Async { flushed = it.buffer.readUtf8() }
    writer.beginArray().value("a").value(2).endArray()
    runBlocking { writer.flush() }
    assertEquals("""["a",2]""", flushed)
  }

  @Test
  public fun structureErrorsThrow() {
    assertFailsWith<IllegalStateException> { JsonWriter.Sync().beginObject().value(1) }
    assertFailsWith<IllegalStateException> { JsonWriter.Sync().name("a") }
    assertFailsWith<IllegalStateException> { JsonWriter.Sync().beginArray().name("a") }
    assertFailsWith<IllegalStateException> { JsonWriter.Sync().beginObject().name("a").name("b") }
    assertFailsWith<IllegalStateException> { JsonWriter.Sync().beginArray().endObject() }
    assertFailsWith<IllegalStateException> { JsonWriter.Sync().beginObject().endArray() }
    assertFailsWith<IllegalStateException> { JsonWriter.Sync().endArray() }
    assertFailsWith<IllegalStateException> { JsonWriter.Sync().endObject() }
    // A name with no value before endObject is rejected.
    assertFailsWith<IllegalStateException> { JsonWriter.Sync().beginObject().name("a").endObject() }
    // Once the top-level array closes, no further value is accepted.
    assertFailsWith<IllegalStateException> { JsonWriter.Sync().beginArray().endArray().value(1) }
    for (bad in listOf(Double.NaN, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY)) {
      val writer = JsonWriter.Sync().beginArray()
      assertFailsWith<IllegalArgumentException> { writer.value(bad) }
      // The rejected number leaves only the opening bracket in the buffer.
      assertEquals("[", writer.buffer.readUtf8())
    }
  }
}
