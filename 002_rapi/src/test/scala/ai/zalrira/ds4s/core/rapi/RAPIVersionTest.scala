package ai.zalrira.ds4s.core.rapi

import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

// compiling is the job: the annotation takes its default versions, or any one given
@RAPIVersion()
class RAPIVersionTest {
  @RAPIVersion(akkaHttp = "10.1.8")
  @Test def annotatesAClass(): Unit = assertNotNull(new RAPIVersionTest)
}
