/*
 * Checks the layer stacks the multilayer builders produce, each with its listener off. It covers
 * the plain output-only net, dense, convolutional and recurrent nets, a variational autoencoder,
 * class-weighted losses, the global base settings and serialization. Training tests fit a few
 * times on random data and expect the score to fall.
 */
package ai.zalrira.ds4s.core.dl4j.mlnn

import java.io._

import org.deeplearning4j.nn.api.OptimizationAlgorithm
import org.deeplearning4j.nn.conf.{GradientNormalization, Updater}
import org.deeplearning4j.nn.conf.layers._
import org.deeplearning4j.nn.conf.layers.variational.VariationalAutoencoder
import org.deeplearning4j.nn.conf.weightnoise.DropConnect
import org.deeplearning4j.nn.multilayer.MultiLayerNetwork
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.nd4j.linalg.activations.Activation
import org.nd4j.linalg.dataset.DataSet
import org.nd4j.linalg.factory.Nd4j
import org.nd4j.linalg.learning.config._
import org.nd4j.linalg.learning.regularization.{L1Regularization, L2Regularization}
import org.nd4j.linalg.lossfunctions.LossFunctions.LossFunction
import org.nd4j.linalg.lossfunctions.impl.{LossMCXENT, LossMSE}

class MLNNTest {
  /**
   * Reads the configuration of layer i of a built network, used to check layer types and sizes.
   */
  private def layerConf(net: MultiLayerNetwork, i: Int) = net.getLayerWiseConfigurations.getConf(i).getLayer

  private def oneHot(rows: Int, classes: Int) = {
    val labels = Nd4j.zeros(rows, classes)
    // Row r gets class r % classes, so 6 rows over 3 classes are labelled 0, 1, 2, 0, 1, 2.
    for (r <- 0 until rows) labels.putScalar(r, r % classes, 1.0)
    labels
  }

  private def fcnn(updater: Updater = Updater.NESTEROVS) =
    // Three dense layers but only two sizes, so the test expects the last size, 6, to be reused
    // for the third.
    new FCNN(inputSize = 4, outputSize = 3, lossFunction = LossFunction.MCXENT, outputLayerActivation = Activation.SOFTMAX,
      updater = updater, setListener = false, nDenseLayers = 3, denseLayerSizes = Array(8, 6))

  @Test def mlnnIsOneOutputLayerAndCountsItsParameters(): Unit = {
    val mlnn = new MLNN(inputSize = 10, outputSize = 3, lossFunction = LossFunction.MSE,
      outputLayerActivation = Activation.IDENTITY, setListener = false)
    val net = mlnn.model
    assertTrue(layerConf(net, 0).isInstanceOf[OutputLayer])
    // One layer with 10*3 weights plus 3 biases gives 33 parameters.
    assertEquals((1, 33L), mlnn.params(net, disp = false))
  }

  @Test def fcnnRepeatsShortArraysAndTrains(): Unit = {
    val net = fcnn().model
    val sizes = (0 to 3).map(i => layerConf(net, i).asInstanceOf[FeedForwardLayer]).map(l => (l.getNIn, l.getNOut))
    // Sizes chain from the input: 4 to 8, then 8 to 6, then 6 to 6 from the repeated size, and the
    // output layer maps 6 to the 3 classes.
    assertEquals(Seq((4L, 8L), (8L, 6L), (6L, 6L), (6L, 3L)), sizes)
    assertTrue(layerConf(net, 3).isInstanceOf[OutputLayer])
    val data = new DataSet(Nd4j.rand(6, 4), oneHot(6, 3))
    val before = net.score(data)
    (1 to 20).foreach(_ => net.fit(data))
    assertTrue(net.score(data) < before)
  }

  @Test def cnnInterleavesConvAndPoolingAndRunsOnImages(): Unit = {
    val net = new CNN(inputSize = 64, height = 8, width = 8, depth = 1, outputSize = 2, lossFunction = LossFunction.MCXENT,
      outputLayerActivation = Activation.SOFTMAX, setListener = false, nConvLayers = 2, nPoolLayers = 1,
      convLayerSizes = Array(4), denseLayerSizes = Array(5)).model
    val kinds = (0 to 4).map(i => layerConf(net, i).getClass.getSimpleName)
    // Two convolutions and one pooling layer interleave as conv, pool, conv, with the single
    // convolution size used for both, before the dense and output layers.
    assertEquals(Seq("ConvolutionLayer", "SubsamplingLayer", "ConvolutionLayer", "DenseLayer", "OutputLayer"), kinds)
    // Three 1-channel 8 by 8 images in channels-first order give one row of 2 class scores each.
    assertArrayEquals(Array(3L, 2L), net.output(Nd4j.rand(Array(3, 1, 8, 8): _*)).shape())
  }

  @Test def rnnBuildsEachRecurrentTypeAndTrainsOnSequences(): Unit = {
    def rnn(types: Array[String]) = new RNN(inputSize = 3, outputSize = 2,
      lossFunction = LossFunction.MSE, outputLayerActivation = Activation.IDENTITY,
      tBPTTForwardLength = 4, tBPTTBackwardLength = 4, setListener = false, nRecurLayers = types.length,
      recurLayerTypes = types, recurLayerSizes = Array(5, 4)).model
    // Sequences are laid out as examples, features, time steps: 2 examples of 3 features and 2
    // targets over 8 steps.
    val data = new DataSet(Nd4j.rand(Array(2, 3, 8): _*), Nd4j.rand(Array(2, 2, 8): _*))
    def trains(net: MultiLayerNetwork) = {
      val before = net.score(data)
      (1 to 10).foreach(_ => net.fit(data))
      assertTrue(net.score(data) < before)
      // The output keeps the time axis, with one 2-value prediction per step.
      assertArrayEquals(Array(2L, 2L, 8L), net.output(data.getFeatures).shape())
    }
    // the bidirectional layer switches the default truncated BPTT to standard backprop
    val net = rnn(Array("LSTM", "GBLSTM", "GLSTM"))
    val kinds = (0 to 3).map(i => layerConf(net, i).getClass.getSimpleName)
    // The type names map GBLSTM to GravesBidirectionalLSTM and GLSTM to GravesLSTM, while LSTM
    // stays LSTM; an RnnOutputLayer follows them.
    assertEquals(Seq("LSTM", "GravesBidirectionalLSTM", "GravesLSTM", "RnnOutputLayer"), kinds)
    trains(net)
    val truncated = rnn(Array("LSTM", "GLSTM"))
    // Without a bidirectional layer, the forward length of 4 passed in is kept.
    assertEquals(4, truncated.getLayerWiseConfigurations.getTbpttFwdLength)
    trains(truncated)
  }

  @Test def vaePretrainsOnRows(): Unit = {
    val net = new VAE(inputSize = 6, outputSize = 2, setListener = false,
      vaeLayerEncoderSizes = Array(Array(5)), vaeLayerDecoderSizes = Array(Array(5))).model
    val vae = layerConf(net, 0).asInstanceOf[VariationalAutoencoder]
    // nIn is the row width 6, and nOut is the latent size, set here from outputSize.
    assertEquals((6L, 2L), (vae.getNIn, vae.getNOut))
    // dup takes a copy so the comparison sees the parameters as they were before pretraining.
    val before = net.params().dup()
    net.pretrainLayer(0, Nd4j.rand(8, 6))
    assertNotEquals(before, net.params())
  }

  @Test def classWeightsMakeTheLossWeighted(): Unit = {
    def outputLoss(lossFunction: LossFunction) = layerConf(new MLNN(inputSize = 4, outputSize = 2, lossFunction = lossFunction,
      outputLayerActivation = Activation.SOFTMAX, weights = Array(1.0, 3.0), setListener = false).model, 0)
      .asInstanceOf[OutputLayer].getLossFn
    assertEquals(Nd4j.create(Array(1.0, 3.0)), outputLoss(LossFunction.MCXENT).asInstanceOf[LossMCXENT].getWeights)
    // SQUARED_LOSS is built as LossMSE and still carries weights.
    assertNotNull(outputLoss(LossFunction.SQUARED_LOSS).asInstanceOf[LossMSE].getWeights)
    // a loss with no weighted implementation is refused
    assertThrows(classOf[MatchError], () => outputLoss(LossFunction.HINGE))
  }

  @Test def globalSettingsReachTheNetwork(): Unit = {
    val net = new FCNN(seed = 7, l2 = 0.01, l1 = 0.02, weightNoise = true, weightRetainProbability = 0.7,
      optimizationAlgo = OptimizationAlgorithm.LINE_GRADIENT_DESCENT, miniBatch = false,
      updater = Updater.ADAM, learningRate = 0.01, beta1 = 0.8, beta2 = 0.99, epsilon = 1e-6,
      gradientNormalization = GradientNormalization.ClipL2PerLayer, gradientNormalizationThreshold = 2.0,
      inputSize = 4, outputSize = 3, lossFunction = LossFunction.MCXENT, outputLayerActivation = Activation.SOFTMAX,
      setListener = false).model
    val conf = net.getLayerWiseConfigurations.getConf(0)
    val dense = conf.getLayer.asInstanceOf[BaseLayer]
    assertEquals(7L, conf.getSeed)
    assertEquals(OptimizationAlgorithm.LINE_GRADIENT_DESCENT, conf.getOptimizationAlgo)
    assertFalse(conf.isMiniBatch)
    assertEquals(new Adam(0.01, 0.8, 0.99, 1e-6), dense.getIUpdater)
    // L1 and L2 coefficients are stored as schedules, so valueAt(0, 0) reads the value at the
    // first iteration and epoch.
    assertEquals(0.01, dense.getRegularization.toArray.collectFirst { case r: L2Regularization => r.getL2.valueAt(0, 0) }.get, 1e-9)
    assertEquals(0.02, dense.getRegularization.toArray.collectFirst { case r: L1Regularization => r.getL1.valueAt(0, 0) }.get, 1e-9)
    assertEquals(new DropConnect(0.7, false), dense.getWeightNoise)
    assertEquals(GradientNormalization.ClipL2PerLayer, dense.getGradientNormalization)
    assertEquals(2.0, dense.getGradientNormalizationThreshold, 0.0)
    // each updater takes its own hyperparameters
    Seq(Updater.NESTEROVS -> new Nesterovs(0.1, 0.9), Updater.RMSPROP -> new RmsProp(0.1, 0.95, 1e-8),
      Updater.ADADELTA -> new AdaDelta(0.95, 1e-8), Updater.SGD -> new Sgd(0.1), Updater.NONE -> new NoOp())
      .foreach { case (updater, expected) =>
        // With only the updater changed, the expected objects imply defaults of 0.1 for the
        // learning rate, 0.9 for momentum, 0.95 for rmsDecay and rho, and 1e-8 for epsilon.
        assertEquals(expected, layerConf(fcnn(updater).model, 0).asInstanceOf[BaseLayer].getIUpdater)
      }
  }

  @Test def aSerializedBuilderBuildsTheSameModel(): Unit = {
    val bytes = new ByteArrayOutputStream()
    new ObjectOutputStream(bytes).writeObject(fcnn())
    val read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray)).readObject().asInstanceOf[FCNN]
    // Configurations from a fresh builder and from the deserialized copy must be equal.
    assertEquals(fcnn().model.getLayerWiseConfigurations, read.model.getLayerWiseConfigurations)
  }
}
