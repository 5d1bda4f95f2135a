package ai.zalrira.ds4s.core.dl4j.ui

import java.io.File

import org.deeplearning4j.core.storage.StatsStorage
import org.deeplearning4j.nn.api.Model
import org.deeplearning4j.optimize.listeners.ScoreIterationListener
import org.deeplearning4j.ui.api.UIServer
import org.deeplearning4j.ui.model.stats.StatsListener
import org.deeplearning4j.ui.model.storage.{FileStatsStorage, InMemoryStatsStorage}

/**
  * Sets the training listener of a network (MultiLayerNetwork or ComputationGraph).
  */
object UIStarter {

  /** The score every listenFreq iterations, on the console. */
  def initNewInConsole(net: Model, listenFreq: Int): Unit = {
    net.setListeners(new ScoreIterationListener(listenFreq))
  }

  /** Training stats every listenFreq iterations into the file at storagePath, for the UI to load later. */
  def write2File(net: Model, storagePath: String, listenFreq: Int): Unit = {
    listenToStorage(net, new FileStatsStorage(new File(storagePath)), listenFreq)
  }

  /** The training UI, serving the stats of the net kept in memory; with enableRemote it also takes stats posted by other processes. */
  def initNewInMemory(net: Model, listenFreq: Int, enableRemote: Boolean): Unit = {
    val uiServer = UIServer.getInstance()
    val statsStorage = new InMemoryStatsStorage()
    uiServer.attach(statsStorage)
    if (enableRemote) uiServer.enableRemoteListener()
    listenToStorage(net, statsStorage, listenFreq)
  }

  private def listenToStorage(net: Model, statsStorage: StatsStorage, listenFreq: Int): Unit = {
    net.setListeners(new StatsListener(statsStorage, listenFreq))
  }
}
