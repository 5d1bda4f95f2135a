/*
 * Entry point that only prints a banner line to the console.
 */
package ai.zalrira.ds4s.core.dl4j

object DL4JMain {

  def main(args: Array[String]): Unit = {
    println("DL4J Tutorial ...")
  }
}
