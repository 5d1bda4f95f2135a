/*
 * Configures a DeepLearning4J network whose layers are variational autoencoders, on top of the
 * shared settings that MLNN takes. Every constructor argument except the five vaeLayer arrays goes
 * by name to MLNN. layerConfBuilder opens a list builder, passes it through MLNN's
 * baseLayerConfBuilder, then hands it to the overridden outputLayerConfBuilder, which appends the
 * autoencoder layers starting at index 0. The companion object's nVaeLayers sets how many such
 * layers are built.
 */
package ai.zalrira.ds4s.core.dl4j.mlnn

import org.deeplearning4j.nn.api.OptimizationAlgorithm
import org.deeplearning4j.nn.conf.BackpropType
import org.deeplearning4j.nn.conf.GradientNormalization
import org.deeplearning4j.nn.conf.NeuralNetConfiguration
import org.deeplearning4j.nn.conf.Updater
import org.deeplearning4j.nn.conf.inputs.InputType
import org.deeplearning4j.nn.conf.layers.variational.VariationalAutoencoder
import org.deeplearning4j.nn.weights.WeightInit
import org.nd4j.linalg.activations.Activation
import org.nd4j.linalg.lossfunctions.LossFunctions.LossFunction

/**
 * Fixes the serialization ID so that saved instances do not depend on a generated one. inputSize
 * and outputSize have no defaults and must always be given. The five vaeLayer arrays are indexed
 * per autoencoder layer; each must have at least one entry.
 */
@SerialVersionUID(866569L)
class VAE(seed: Long = 2018,
          l2: Double = 0.0,
          l1: Double = 0.0,
          l2Bias: Double = 0.0,
          l1Bias: Double = 0.0,
          weightNoise: Boolean = false,
          weightRetainProbability: Double = 1.0,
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
          gradientNormalizationThreshold: Double = 1.0,
          inputSize: Int,
          inputType: InputType.Type = InputType.Type.FF,
          height: Int = 10,
          width: Int = 10,
          depth: Int = 10,
          channels: Int = 3,
          outputSize: Int,
          lossFunction: LossFunction = LossFunction.MSE,
          outputLayerActivation: Activation = Activation.SIGMOID,
          outputLayerWeightInit: WeightInit = WeightInit.XAVIER,
          outputLayerBiasInit: Double = 0.0,
          weights: Array[Double] = Array(),
          pretrain: Boolean = true,
          backprop: Boolean = true,
          backpropType: BackpropType = BackpropType.Standard,
          tBPTTForwardLength: Int = 100,
          tBPTTBackwardLength: Int = 100,
          setListener: Boolean = true,
          listenType: String = "console",
          listenFreq: Int = 1,
          storagePath: String = "",
          enableRemote: Boolean = false,
          vaeLayerEncoderSizes: Array[Array[Int]] = Array(Array(1)),
          vaeLayerDecoderSizes: Array[Array[Int]] = Array(Array(1)),
          vaeLayerActivations: Array[Activation] = Array(Activation.LEAKYRELU),
          vaeLayerWeightInits: Array[WeightInit] = Array(WeightInit.XAVIER),
          vaeLayerBiasInits: Array[Double] = Array(0.0)
         ) extends MLNN(seed = seed, l2 = l2,  l1 = l1, l2Bias = l2Bias, l1Bias = l1Bias,
                        weightNoise = weightNoise, weightRetainProbability = weightRetainProbability,
                        applyToBiases = applyToBiases, optimizationAlgo = optimizationAlgo, miniBatch = miniBatch,
                        learningRate = learningRate, beta1 = beta1, beta2 = beta2, epsilon = epsilon,
                        momentum = momentum, rmsDecay = rmsDecay, rho = rho, updater = updater,
                        gradientNormalization = gradientNormalization, gradientNormalizationThreshold = gradientNormalizationThreshold,
                        inputSize = inputSize, inputType = inputType, height = height,
                        width = width, depth = depth, channels = channels, outputSize = outputSize,
                        lossFunction = lossFunction, outputLayerActivation = outputLayerActivation,
                        outputLayerWeightInit = outputLayerWeightInit, outputLayerBiasInit = outputLayerBiasInit, weights = weights,
                        pretrain = pretrain, backprop = backprop, backpropType = backpropType,
                        tBPTTForwardLength = tBPTTForwardLength, tBPTTBackwardLength = tBPTTBackwardLength,
                        setListener = setListener, listenType = listenType, listenFreq = listenFreq, storagePath = storagePath,
                        enableRemote = enableRemote) with Serializable {

  /**
   * Adds nVaeLayers autoencoder layers at index, index+1 and so on, each reading nIn features and
   * mapping to outputSize latent units. Per-layer values are picked with min(i, length - 1). With
   * the defaults and i = 0, that gives encoder sizes (1), decoder sizes (1), LEAKYRELU, XAVIER and
   * bias 0.0. An empty array makes length - 1 equal -1, and indexing it throws
   * ArrayIndexOutOfBoundsException.
   */
  override protected def outputLayerConfBuilder(listBuilder: NeuralNetConfiguration.ListBuilder, index: Int, nIn: Int): NeuralNetConfiguration.ListBuilder ={
    // per-layer settings fall back to the last given entry when the arrays are shorter
    (0 until VAE.nVaeLayers).foreach(i => {
      // Each inner size array is spread as varargs. For example, Array(Array(256, 128)) gives an
      // encoder with hidden layers of 256 and then 128 units.
      val vBuilder: VariationalAutoencoder.Builder = new VariationalAutoencoder.Builder()
                      .activation(vaeLayerActivations(math.min(i, vaeLayerActivations.length - 1)))
                      .encoderLayerSizes(vaeLayerEncoderSizes(math.min(i, vaeLayerEncoderSizes.length - 1)): _*)
                      .decoderLayerSizes(vaeLayerDecoderSizes(math.min(i, vaeLayerDecoderSizes.length - 1)): _*)
                      .nOut(outputSize)
                      .nIn(nIn)
                      .weightInit(vaeLayerWeightInits(math.min(i, vaeLayerWeightInits.length - 1))).biasInit(vaeLayerBiasInits(math.min(i, vaeLayerBiasInits.length - 1)))
      // Placing each layer at index + i keeps the layers in consecutive slots after the caller's
      // start position.
      listBuilder.layer(index + i, vBuilder.build())
    })
    // Returns the builder it was given, now holding the added layers, so the caller can keep
    // chaining.
    listBuilder
  }

  override protected def layerConfBuilder(confBuilder: NeuralNetConfiguration.Builder): NeuralNetConfiguration.ListBuilder ={
    // Starts the autoencoder layers at index 0 with inputSize as their input width, after
    // baseLayerConfBuilder has applied its settings to the list.
    outputLayerConfBuilder(baseLayerConfBuilder(confBuilder.list()), 0, inputSize)
  }
}

/**
 * Holds settings shared by every VAE instance, outside the constructor parameters.
 */
object VAE extends Serializable {
  /**
   * With a value of 1, the loop in outputLayerConfBuilder runs once, so only the first entry of
   * each vaeLayer array is read.
   */
  final private val nVaeLayers = 1
}
