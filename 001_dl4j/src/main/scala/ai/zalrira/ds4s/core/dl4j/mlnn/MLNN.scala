/*
 * Builds and initialises a Deeplearning4j MultiLayerNetwork with a single output layer, on top of
 * the shared settings held by NNBase. conf nests the NNBase base, regularisation and optimisation
 * builders, and then layerConfBuilder adds the input type, optional truncated BPTT and the output
 * layer. model turns a fresh configuration into an initialised network and can attach a listener
 * chosen by listenType. params counts the parameters of each layer and can print them.
 */
package ai.zalrira.ds4s.core.dl4j.mlnn

import ai.zalrira.ds4s.core.dl4j.nnbase.NNBase
import ai.zalrira.ds4s.core.dl4j.ui.UIStarter
import org.deeplearning4j.nn.conf._
import org.deeplearning4j.nn.conf.inputs.InputType
import org.deeplearning4j.nn.conf.inputs.InputType.Type
import org.deeplearning4j.nn.conf.layers.{Convolution3D, OutputLayer}
import org.deeplearning4j.nn.multilayer.MultiLayerNetwork
import org.deeplearning4j.nn.weights.WeightInit
import org.nd4j.linalg.activations.Activation
import org.nd4j.linalg.lossfunctions.LossFunctions.LossFunction
import org.nd4j.linalg.factory.Nd4j
import org.nd4j.linalg.lossfunctions.impl._
import org.deeplearning4j.nn.api.OptimizationAlgorithm

/**
 * inputSize, outputSize, lossFunction and outputLayerActivation have no defaults. height, width,
 * depth and channels matter only for the convolutional input types. The tBPTT lengths matter only
 * when backpropType is TruncatedBPTT. An empty weights array leaves the loss unweighted.
 */
@SerialVersionUID(77767878L)
class MLNN(seed: Long = 2018,
                       l2: Double = 0,
                       l1: Double = 0,
                       l2Bias: Double = 0,
                       l1Bias: Double = 0,
                       weightNoise: Boolean = false,
                       weightRetainProbability: Double = 1,
                       applyToBiases: Boolean = false,
                       optimizationAlgo: OptimizationAlgorithm = OptimizationAlgorithm.STOCHASTIC_GRADIENT_DESCENT,
                       miniBatch: Boolean = true,
                       learningRate: Double = 1e-1,
                       beta1: Double = 0.9,
                       beta2: Double = 0.999,
                       epsilon: Double = 1e-8,
                       momentum: Double = 0.9,
                       rmsDecay: Double = 0.95,
                       rho: Double = 0.95,
                       updater: Updater = Updater.NESTEROVS,
                       gradientNormalization: GradientNormalization = GradientNormalization.None,
                       gradientNormalizationThreshold: Double = 1,
                       inputSize: Int,
                       inputType: Type = Type.FF,
                       height: Int = 10,
                       width: Int = 10,
                       depth: Int = 10,
                       channels: Int = 3,
                       outputSize: Int,
                       lossFunction: LossFunction,
                       outputLayerActivation: Activation,
                       outputLayerWeightInit: WeightInit = WeightInit.XAVIER,
                       outputLayerBiasInit: Double = 0,
                       weights: Array[Double] = Array[Double](),
                       pretrain: Boolean = false,
                       backprop: Boolean = true,
                       backpropType: BackpropType = BackpropType.Standard,
                       tBPTTForwardLength: Int = 100,
                       tBPTTBackwardLength: Int = 100,
                       setListener: Boolean = true,
                       listenType: String = "console",
                       listenFreq: Int = 1,
                       storagePath: String = "",
                       enableRemote: Boolean = false)
  extends NNBase(seed, l2, l1, l2Bias, l1Bias, weightNoise, weightRetainProbability, applyToBiases,
    optimizationAlgo, miniBatch, learningRate, beta1, beta2, epsilon, momentum, rmsDecay, rho, updater,
    gradientNormalization, gradientNormalizationThreshold) with Serializable {

  protected def conf: MultiLayerConfiguration = {
    // The builders nest inside out: base settings first, then regularisation, then optimisation,
    // then the layer list. Each call builds a new configuration.
    layerConfBuilder(optConfBuilder(regConfBuilder(baseConfBuilder()))).build()
  }

  protected def layerConfBuilder(confBuilder: NeuralNetConfiguration.Builder): NeuralNetConfiguration.ListBuilder = {
    // The output layer goes at index 0 with nIn = inputSize, so it is the only layer. For example,
    // inputSize 784 and outputSize 10 give a 784 x 10 weight matrix.
    outputLayerConfBuilder(baseLayerConfBuilder(confBuilder.list()), 0, inputSize)
  }

  protected def baseLayerConfBuilder(listBuilder: NeuralNetConfiguration.ListBuilder): NeuralNetConfiguration.ListBuilder = {
    // A null inputType skips setInputType entirely. The match has no default case, so a Type value
    // not listed here throws a MatchError.
    if (inputType != null) {
      val t = inputType match {
        case Type.FF => InputType.feedForward(inputSize)
        // For 2D convolutional input, depth is passed as the channel argument; channels is read
        // only by the CNN3D case.
        case Type.CNN => InputType.convolutional(height, width, depth)
        case Type.CNNFlat => InputType.convolutionalFlat(height, width, depth)
        // The 3D case uses NDHWC layout, with its dimensions passed in the order depth, height,
        // width, channels.
        case Type.CNN3D => InputType.convolutional3D(Convolution3D.DataFormat.NDHWC, depth, height, width, channels)
        case Type.RNN => InputType.recurrent(inputSize)
      }
      listBuilder.setInputType(t)
    }
    // For any other backpropType the list builder keeps its own default, and the tBPTT lengths are
    // ignored.
    if (backpropType == BackpropType.TruncatedBPTT) {
      listBuilder
        .backpropType(BackpropType.TruncatedBPTT)
        .tBPTTForwardLength(tBPTTForwardLength)
        .tBPTTBackwardLength(tBPTTBackwardLength)
    }
    listBuilder
  }

  protected def outputLayerConfBuilder(listBuilder: NeuralNetConfiguration.ListBuilder,
                                       index: Int,
                                       nIn: Int): NeuralNetConfiguration.ListBuilder = {
    val outputLayerBuilder = new OutputLayer.Builder(lossFunction)
      .nIn(nIn)
      .nOut(outputSize)
      .activation(outputLayerActivation)
      .weightInit(outputLayerWeightInit)
      .biasInit(outputLayerBiasInit)
    // with class weights given, replace the loss by its weighted implementation
    if (weights.nonEmpty) {
      // weights holds one weight per output column. For example, Array(1.0, 3.0) with outputSize 2
      // counts errors on the second output three times as heavily.
      val classWeights = Nd4j.create(weights)
      // SQUARED_LOSS maps to LossMSE, the same as MSE. A loss function not listed here throws a
      // MatchError when weights are given.
      outputLayerBuilder.lossFunction(lossFunction match {
        case LossFunction.L2 => new LossL2(classWeights)
        case LossFunction.MSE => new LossMSE(classWeights)
        case LossFunction.SQUARED_LOSS => new LossMSE(classWeights)
        case LossFunction.L1 => new LossL1(classWeights)
        case LossFunction.MEAN_ABSOLUTE_ERROR => new LossMAE(classWeights)
        case LossFunction.MEAN_ABSOLUTE_PERCENTAGE_ERROR => new LossMAPE(classWeights)
        case LossFunction.MEAN_SQUARED_LOGARITHMIC_ERROR => new LossMSLE(classWeights)
        case LossFunction.XENT => new LossBinaryXENT(classWeights)
        case LossFunction.MCXENT => new LossMCXENT(classWeights)
        case LossFunction.NEGATIVELOGLIKELIHOOD => new LossNegativeLogLikelihood(classWeights)
      })
    }
    listBuilder.layer(index, outputLayerBuilder.build())
    listBuilder
  }

  def model: MultiLayerNetwork = {
    // init allocates and initialises the parameters. It must run before a listener is attached or
    // params reads numParams. Each call to model creates a separate network.
    val net = new MultiLayerNetwork(conf)
    net.init()
    if (setListener) startListener(net)
    net
  }

  protected def startListener(net: MultiLayerNetwork): Unit = {
    // Any listenType other than "ui" or "file", including the default "console", prints the
    // parameter counts and then attaches a console listener. "file" writes to storagePath.
    listenType match {
      case "ui" => UIStarter.initNewInMemory(net, listenFreq, enableRemote)
      case "file" => UIStarter.write2File(net, storagePath, listenFreq)
      case _ =>
        params(net)
        UIStarter.initNewInConsole(net, listenFreq)
    }
  }

  /**
   * Returns (layer count, total parameters), with the total summed as a Long. A single output
   * layer with nIn 4 and nOut 3 has 4*3 weights plus 3 biases, giving (1, 15). Passing disp =
   * false suppresses the printing.
   */
  def params(net: MultiLayerNetwork, disp: Boolean = true): (Int, Long) = {
    val layers = net.getLayers
    val nLayers = layers.length
    var totalNumParams = 0L
    if (disp) println(s"$nLayers layers ...")
    for (i <- layers.indices) {
      val nParams = layers(i).numParams
      if (disp) println(s"Number of parameters in layer $i: $nParams")
      totalNumParams += nParams
    }
    if (disp) println("Total number of network parameters: " + totalNumParams)
    (nLayers, totalNumParams)
  }

}
