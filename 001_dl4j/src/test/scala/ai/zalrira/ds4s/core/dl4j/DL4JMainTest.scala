/*
 * Checks that the main entry point prints exactly its banner, capturing standard output and
 * trimming surrounding whitespace.
 */
package ai.zalrira.ds4s.core.dl4j

import java.io.ByteArrayOutputStream

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DL4JMainTest {
  @Test def printsItsBanner(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(DL4JMain.main(Array()))
    assertEquals("DL4J Tutorial ...", out.toString.trim)
  }
}
