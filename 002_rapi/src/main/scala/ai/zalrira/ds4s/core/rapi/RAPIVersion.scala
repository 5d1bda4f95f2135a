package ai.zalrira.ds4s.core.rapi

import scala.annotation.Annotation

/** Annotation recording the versions of the libraries the REST API builds on. */
class RAPIVersion(
  akka: String = "2.5.19",
  akkaHttp: String = "10.1.7",
  json4s: String = "3.6.2",
  akkaHttpJson4s: String = "1.23.0"
) extends Annotation
