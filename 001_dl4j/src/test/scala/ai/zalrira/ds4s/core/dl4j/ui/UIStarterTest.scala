/*
 * Checks each listener choice on real training: console scoring with MLNN's parameter printout,
 * stats written to a file, and the in-memory training UI, which must list its own session and
 * accept stats posted from another network.
 */
package ai.zalrira.ds4s.core.dl4j.ui

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.Files

import ai.zalrira.ds4s.core.dl4j.cgnn.{CGNN, CGVertex}
import ai.zalrira.ds4s.core.dl4j.mlnn.{FCNN, MLNN}
import org.deeplearning4j.core.storage.impl.RemoteUIStatsStorageRouter
import org.deeplearning4j.nn.conf.layers.OutputLayer
import org.deeplearning4j.optimize.listeners.ScoreIterationListener
import org.deeplearning4j.ui.api.UIServer
import org.deeplearning4j.ui.model.stats.StatsListener
import org.deeplearning4j.ui.model.storage.FileStatsStorage
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.nd4j.linalg.activations.Activation
import org.nd4j.linalg.dataset.DataSet
import org.nd4j.linalg.factory.Nd4j
import org.nd4j.linalg.lossfunctions.LossFunctions.LossFunction

import scala.collection.JavaConverters._
import scala.io.Source

class UIStarterTest {
  private val data = new DataSet(Nd4j.rand(4, 3), Nd4j.rand(4, 2))

  private def fcnn(listenType: String) = new FCNN(inputSize = 3, outputSize = 2, lossFunction = LossFunction.MSE,
    outputLayerActivation = Activation.IDENTITY, listenType = listenType, enableRemote = true)

  @Test def consoleListenerScoresAndMLNNPrintsItsParameterCounts(): Unit = {
    val out = new ByteArrayOutputStream()
    val net = Console.withOut(out)(new MLNN(inputSize = 3, outputSize = 2, lossFunction = LossFunction.MSE,
      outputLayerActivation = Activation.IDENTITY, listenType = "console").model)
    // 3 inputs times 2 outputs plus 2 biases gives the 8 parameters printed while the model is
    // built.
    assertTrue(out.toString.contains("Total number of network parameters: 8"))
    assertTrue(net.getListeners.iterator.next.isInstanceOf[ScoreIterationListener])
  }

  @Test def fileListenerWritesTheStatsToStoragePath(): Unit = {
    val path = new File(Files.createTempDirectory("stats").toFile, "stats.dl4j")
    val net = new CGNN(listenType = "file", storagePath = path.getPath, inputs = Array("in"), outputs = Array("out"),
      vertices = Array(CGVertex("out", Array("in"), layer = Some(new OutputLayer.Builder(LossFunction.MSE)
        .nIn(3).nOut(2).activation(Activation.IDENTITY).build())))).model
    (1 to 3).foreach(_ => net.fit(data))
    // The listener's file storage is closed before a second FileStatsStorage opens the same file
    // to read it.
    net.getListeners.iterator.next.asInstanceOf[StatsListener].getStorageRouter.asInstanceOf[FileStatsStorage].close()
    val storage = new FileStatsStorage(path)
    // Three fits must leave at least one update record in the first stored session.
    assertTrue(storage.getNumUpdateRecordsFor(storage.listSessionIDs.get(0)) > 0)
    storage.close()
  }

  // the UI takes stats in on threads of its own
  private def eventually(condition: => Boolean): Boolean = {
    // Polls every 100 ms for up to 10 seconds, then evaluates the by-name condition once more for
    // the result.
    val deadline = System.currentTimeMillis + 10000
    while (!condition && System.currentTimeMillis < deadline) Thread.sleep(100)
    condition
  }

  @Test def trainingUIServesTheStatsInMemoryAndTakesRemoteOnes(): Unit = {
    // The finally stops the shared UIServer singleton even when an assertion fails.
    try {
      val net = fcnn("ui").model
      (1 to 3).foreach(_ => net.fit(data))
      val ui = UIServer.getInstance()
      val session = ui.getStatsStorageInstances.get(0).listSessionIDs.get(0)
      // This is a def, so each evaluation fetches the session list from the UI's HTTP endpoint
      // again.
      def info = Source.fromURL(s"http://localhost:${ui.getPort}/train/sessions/info").mkString
      assertTrue(eventually(info.contains(session)))
      // a net elsewhere posts its stats to the UI's remote listener
      val remote = fcnn("none").model
      // The remote router posts to the same port the UI serves, and the test expects the UI to
      // accept those stats.
      remote.setListeners(new StatsListener(new RemoteUIStatsStorageRouter(s"http://localhost:${ui.getPort}")))
      (1 to 3).foreach(_ => remote.fit(data))
      def sessions = ui.getStatsStorageInstances.asScala.flatMap(_.listSessionIDs.asScala).toSet
      // Two sessions means the local one plus the one received from the remote net.
      assertTrue(eventually(sessions.size == 2))
    } finally UIServer.stopInstance()
  }
}
