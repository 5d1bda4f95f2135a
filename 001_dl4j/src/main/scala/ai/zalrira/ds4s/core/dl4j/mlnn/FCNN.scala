/*
 * Assembles a deeplearning4j configuration for a fully-connected network on top of the shared MLNN
 * settings. layerConfBuilder opens a list builder, passes it through the inherited
 * baseLayerConfBuilder, and then stacks nDenseLayers dense layers at indices 0 to nDenseLayers -
 * 1. It finally hands the builder to outputLayerConfBuilder, which puts the output layer at index
 * nDenseLayers and feeds it the width of the last dense layer.
 */
package ai.zalrira.ds4s.core.dl4j.mlnn

import org.deeplearning4j.nn.api.OptimizationAlgorithm
import org.deeplearning4j.nn.conf.inputs.InputType
import org.deeplearning4j.nn.conf._
import org.deeplearning4j.nn.conf.layers.DenseLayer
import org.deeplearning4j.nn.weights.WeightInit
import org.nd4j.linalg.activations.Activation
import org.nd4j.linalg.lossfunctions.LossFunctions.LossFunction


/**
 * Every constructor argument except the five dense-layer settings is forwarded unchanged to MLNN.
 * Each dense-layer array must hold at least one entry, because an empty array makes the lookup
 * index -1, which throws.
 */
@SerialVersionUID(70677878L)
class FCNN(seed: Long = 2018L,
           l2: Double = 0.0,
           l1: Double = 0.0,
           l2Bias: Double = 0.0,
           l1Bias: Double = 0.0,
           weightNoise: Boolean = false,
           weightRetainProbability: Double = 1.0,
           applyToBiases: Boolean = false,
           optimizationAlgo: OptimizationAlgorithm = OptimizationAlgorithm.STOCHASTIC_GRADIENT_DESCENT,
           miniBatch: Boolean = true,
           learningRate: Double = 0.1,
           beta1: Double = 0.9,
           beta2: Double = 0.999,
           epsilon: Double = 1.0e-8,
           momentum: Double = 0.9,
           rmsDecay: Double = 0.95,
           rho: Double = 0.95,
           updater: Updater = Updater.NESTEROVS,
           gradientNormalization: GradientNormalization = GradientNormalization.None,
           gradientNormalizationThreshold: Double = 1.0,
           inputSize: Int,
           inputType: InputType.Type = InputType.Type.FF,
           height: Int = 10, width: Int = 10, depth: Int = 10, channels: Int = 3,
           outputSize: Int,
           lossFunction: LossFunction, outputLayerActivation: Activation,
           outputLayerWeightInit: WeightInit = WeightInit.XAVIER, outputLayerBiasInit: Double = 0.0,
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
           enableRemote: Boolean = false,
           nDenseLayers: Int = 1, denseLayerSizes: Array[Int] = Array[Int](1),
           denseLayerActivations: Array[Activation] = Array[Activation](Activation.RELU),
           denseLayerWeightInits: Array[WeightInit] = Array[WeightInit](WeightInit.XAVIER),
           denseLayerBiasInits: Array[Double] = Array[Double](0.0),
           denseLayerDropOuts: Array[Double] = Array[Double](0.0)
          ) extends MLNN(
  seed, l2, l1, l2Bias, l1Bias, weightNoise, weightRetainProbability, applyToBiases,
  optimizationAlgo, miniBatch, learningRate, beta1,
  beta2, epsilon, momentum, rmsDecay, rho, updater, gradientNormalization, gradientNormalizationThreshold,
  inputSize, inputType,
  height, width, depth, channels, outputSize, lossFunction, outputLayerActivation, outputLayerWeightInit,
  outputLayerBiasInit, weights, pretrain, backprop, backpropType, tBPTTForwardLength, tBPTTBackwardLength,
  setListener, listenType, listenFreq, storagePath, enableRemote
) with Serializable {

  /**
    * @param listBuilder The builder for fully-connected network configuration
    * @param startIndex  the index of layer to start building the dense layers
    * @param startInSize the input size for the startIndex-th layer
    * @return the list builder with the dense layers added
    */
  protected def denseLayerConfBuilder(listBuilder: NeuralNetConfiguration.ListBuilder,
                                      startIndex: Int, startInSize: Int): NeuralNetConfiguration.ListBuilder = {
    // per-layer settings fall back to the last given entry when an array is shorter than nDenseLayers
    for (i <- 0 until nDenseLayers) {
      // A layer's nIn is the clamped nOut of the layer before it, so adjacent widths always match.
      // For example, with nDenseLayers 3 and sizes (64, 32), the layers are inputSize→64, 64→32
      // and 32→32.
      val dBuilder: DenseLayer.Builder = new DenseLayer.Builder().nOut(denseLayerSizes(Math.min(i, denseLayerSizes.length - 1)))
        .nIn(if (i == 0) startInSize else denseLayerSizes(Math.min(i - 1, denseLayerSizes.length - 1)))
        .activation(denseLayerActivations(Math.min(i, denseLayerActivations.length - 1)))
        .weightInit(denseLayerWeightInits(Math.min(i, denseLayerWeightInits.length - 1)))
        .biasInit(denseLayerBiasInits(Math.min(i, denseLayerBiasInits.length - 1)))
        .dropOut(denseLayerDropOuts(Math.min(i, denseLayerDropOuts.length - 1)))
      // Layers are placed at startIndex + i, so the caller chooses where the dense block begins.
      // The output layer must then use index startIndex + nDenseLayers.
      listBuilder.layer(startIndex + i, dBuilder.build())
    }
    // This is the same builder that was passed in, now holding the added layers, so callers can
    // keep chaining on it.
    listBuilder
  }

  /**
   * The three stages run in order because each one adds to the list the previous stage returned.
   */
  override protected def layerConfBuilder(confBuilder: NeuralNetConfiguration.Builder): NeuralNetConfiguration.ListBuilder = {
    // The list is started from the global settings already held in confBuilder.
    var listBuilder: NeuralNetConfiguration.ListBuilder = baseLayerConfBuilder(confBuilder.list())
    // Starting at index 0 with inputSize makes the first dense layer read the raw feature vector.
    listBuilder = denseLayerConfBuilder(listBuilder, 0, inputSize)
    // The output layer's input size uses the same clamped lookup, so with nDenseLayers 3 and sizes
    // (64, 32) it receives 32.
    outputLayerConfBuilder(
      listBuilder, nDenseLayers, denseLayerSizes(Math.min(nDenseLayers - 1, denseLayerSizes.length - 1))
    )
  }
}
