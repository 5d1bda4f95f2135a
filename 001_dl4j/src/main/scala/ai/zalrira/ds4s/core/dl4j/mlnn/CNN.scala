/*
 * Builds the layer list for a convolutional network on top of the MLNN base configuration.
 * Convolution and pooling layers alternate at the front, dense layers follow, and the output layer
 * closes the stack. layerConfBuilder passes one NeuralNetConfiguration.ListBuilder through the
 * conv, pool, dense and output stages in turn; each stage adds layers at computed indices and
 * returns that same builder. Each per-layer setting is an array read at index min(i, length-1), so
 * a shorter array repeats its last entry for the remaining layers. The remaining constructor
 * arguments go straight to MLNN.
 */
package ai.zalrira.ds4s.core.dl4j.mlnn

import org.deeplearning4j.nn.api.OptimizationAlgorithm
import org.deeplearning4j.nn.conf.layers.{ConvolutionLayer, DenseLayer, SubsamplingLayer}
import org.deeplearning4j.nn.conf.{BackpropType, GradientNormalization, NeuralNetConfiguration, Updater}
import org.deeplearning4j.nn.conf.inputs.InputType
import org.deeplearning4j.nn.weights.WeightInit
import org.nd4j.linalg.activations.Activation
import org.nd4j.linalg.lossfunctions.LossFunctions

/**
 * Each per-layer array holds the settings for the i-th layer of its kind. The defaults have one
 * entry, so every conv, pool or dense layer gets the same values unless longer arrays are given.
 * Kernel, stride and pad entries are inner arrays spread as varargs into the DL4J builders, such
 * as Array(2,2) for a 2x2 kernel.
 */
@SerialVersionUID(677878L)
class CNN(
  seed: Long = 2018L,
  l2: Double = 0.0,
  l1: Double = 0.0,
  l2Bias: Double = 0.0,
  l1Bias: Double = 0.0,
  weightNoise:Boolean = false,
  weightRetainProbability: Double = 1.0,
  applyToBiases: Boolean = false,
  optimizationAlgo: OptimizationAlgorithm = OptimizationAlgorithm.STOCHASTIC_GRADIENT_DESCENT,
  miniBatch: Boolean = true,
  learningRate: Double = 0.1,
  beta1: Double = 0.9,
  beta2: Double = 0.999,
  epsilon: Double =1e-8,
  momentum: Double = 0.9,
  rmsDecay: Double = 0.95,
  rho: Double =0.95,
  updater: Updater = Updater.NESTEROVS,
  gradientNormalization: GradientNormalization = GradientNormalization.None,
  gradientNormalizationThreshold: Double = 1.0,
  inputSize: Int,
  inputType: InputType.Type = InputType.Type.CNN,
  height: Int = 10,
  width: Int = 10,
  depth: Int = 10,
  channels: Int = 3,
  outputSize: Int,
  lossFunction: LossFunctions.LossFunction,
  outputLayerActivation: Activation,
  outputLayerWeightInit: WeightInit = WeightInit.XAVIER,
  outputLayerBiasInit: Double = 0.0,
  weights: Array[Double] = Array[Double](),
  pretrain: Boolean = false,
  backprop: Boolean = true,
  backpropType: BackpropType = BackpropType.Standard,
  tBPTTForwardLength: Int = 100,
  tBPTTBackwardLength: Int = 100,
  setListener: Boolean = true,
  listenType: String = "console",
  listenFreq:Int = 1,
  storagePath: String = "",
  enableRemote: Boolean = false,
  nDenseLayers:Int = 1,
  denseLayerSizes: Array[Int] = Array(1),
  denseLayerActivations: Array[Activation] = Array(Activation.RELU),
  denseLayerWeightInits: Array[WeightInit] = Array(WeightInit.XAVIER),
  denseLayerBiasInits: Array[Double] = Array(0.0),
  denseLayerDropOuts: Array[Double] = Array(1.0),
  nConvLayers:Int=1,
  convLayerSizes: Array[Int] = Array(1),
  convLayerActivations: Array[Activation] = Array(Activation.LEAKYRELU),
  convLayerWeightInits: Array[WeightInit] = Array(WeightInit.XAVIER),
  convLayerBiasInits: Array[Double] = Array(0.0),
  convLayerKernels:Array[Array[Int]] = Array(Array(2,2)),
  convLayerStrides:Array[Array[Int]] = Array(Array(1,1)),
  convLayerPads:Array[Array[Int]] = Array(Array(0,0)),
  convLayerDropOuts: Array[Double] = Array(1.0),
  nPoolLayers:Int=1,
  poolLayerTypes:Array[SubsamplingLayer.PoolingType] = Array(SubsamplingLayer.PoolingType.MAX),
  poolLayerKernels:Array[Array[Int]] = Array(Array(2,2)),
  poolLayerStrides:Array[Array[Int]] = Array(Array(1,1)),
  poolLayerPads:Array[Array[Int]] = Array(Array(0,0))
) extends MLNN(seed, l2, l1, l2Bias, l1Bias, weightNoise,  weightRetainProbability, applyToBiases, optimizationAlgo, miniBatch,learningRate,
  beta1, beta2, epsilon, momentum,  rmsDecay, rho, updater, gradientNormalization, gradientNormalizationThreshold, inputSize,
  inputType, height, width, depth, channels, outputSize, lossFunction, outputLayerActivation, outputLayerWeightInit,  outputLayerBiasInit,
  weights, pretrain, backprop, backpropType, tBPTTForwardLength, tBPTTBackwardLength, setListener, listenType, listenFreq = listenFreq, storagePath = storagePath, enableRemote = enableRemote) with Serializable {

  // convolution layers take the even slots, interleaved with the pooling layers
  protected def convLayerConfBuilder(listBuilder: NeuralNetConfiguration.ListBuilder,
                                     startIndex: Int = 0): NeuralNetConfiguration.ListBuilder = {
    for (i <- 0 until nConvLayers) {
      // Settings clamp to the last entry: with convLayerSizes = Array(16, 32) and nConvLayers = 3,
      // the layers get 16, 32 and 32 outputs.
      val cBuilder = new ConvolutionLayer.Builder()
        .nOut(convLayerSizes(math.min(i, convLayerSizes.length - 1)))
        .activation(convLayerActivations(math.min(i, convLayerActivations.length - 1)))
        .weightInit(convLayerWeightInits(math.min(i, convLayerWeightInits.length - 1)))
        .biasInit(convLayerBiasInits(math.min(i, convLayerBiasInits.length - 1)))
        .kernelSize(convLayerKernels(math.min(i, convLayerKernels.length - 1)): _*)
        .stride(convLayerStrides(math.min(i, convLayerStrides.length - 1)): _*)
        .padding(convLayerPads(math.min(i, convLayerPads.length - 1)): _*)
        .dropOut(convLayerDropOuts(math.min(i, convLayerDropOuts.length - 1)))

      // Even slots while pooling layers remain: with startIndex 0, conv layers land at 0, 2, 4,
      // leaving the odd slots for pooling; conv layers beyond nPoolLayers follow consecutively.
      listBuilder.layer(startIndex+i+math.min(i, nPoolLayers), cBuilder.build())
    }
    // Returns the builder it received, so the stages can be nested inside layerConfBuilder.
    listBuilder
  }

  protected def poolLayerConfBuilder(listBuilder: NeuralNetConfiguration.ListBuilder,
                                     startIndex:Int=1): NeuralNetConfiguration.ListBuilder = {
    // With nConvLayers = 3 and nPoolLayers = 2, pooling lands at 1+0+0 = 1 and 1+1+1 = 3 while
    // conv sits at 0, 2 and 4, filling slots 0 to 4 with no gap or overlap. With nConvLayers = 0
    // the min term is -1, so pooling starts at slot 0.
    for (i <- 0 until nPoolLayers){
      // The pooling type goes to the Builder constructor, and no size, activation, init or dropout
      // settings are set on pooling layers here.
      val pBuilder = new SubsamplingLayer
                          .Builder(poolLayerTypes(math.min(i,poolLayerTypes.length-1)))
                          .kernelSize(poolLayerKernels(math.min(i,poolLayerKernels.length-1)):_*)
                          .stride(poolLayerStrides(math.min(i, poolLayerStrides.length-1)):_*)
                          .padding(poolLayerPads(math.min(i,poolLayerPads.length-1)):_*)
      // Odd slots (1, 3, 5 with startIndex 1), so pooling i sits right after conv i; pooling layers
      // beyond nConvLayers follow consecutively.
      listBuilder.layer(startIndex+i+math.min(i, nConvLayers-1),pBuilder.build())
    }
    listBuilder
  }

  protected def denseLayerConfBuilder(listBuilder: NeuralNetConfiguration.ListBuilder,
                                      startIndex:Int
                                     ): NeuralNetConfiguration.ListBuilder = {
    // Dense layers are not interleaved. They take startIndex, startIndex+1 and so on in a row,
    // which comes after every conv and pool slot when called from layerConfBuilder.
    for (i <- 0 until nDenseLayers){
      val dBuilder =  new DenseLayer.Builder()
                          .nOut(denseLayerSizes(math.min(i,denseLayerSizes.length-1)))
                          .activation(denseLayerActivations(math.min(i,denseLayerActivations.length-1)))
                          .weightInit(denseLayerWeightInits(math.min(i,denseLayerWeightInits.length-1)))
                          .biasInit(denseLayerBiasInits(math.min(i,denseLayerBiasInits.length-1)))
                          .dropOut(denseLayerDropOuts(math.min(i,denseLayerDropOuts.length-1)))
      listBuilder.layer(startIndex+i,dBuilder.build())
    }
    listBuilder
  }

  /**
   * Runs the stages in order: base settings, conv from slot 0, pooling from slot 1, dense from
   * nConvLayers+nPoolLayers, then output at nConvLayers+nPoolLayers+nDenseLayers. For 2 conv, 2
   * pool and 1 dense layer, that gives conv at 0 and 2, pool at 1 and 3, dense at 4 and output at
   * 5.
   */
  override protected def layerConfBuilder( confBuilder: NeuralNetConfiguration.Builder): NeuralNetConfiguration.ListBuilder ={
    // The output stage also receives the size of the last dense layer, clamped to the last
    // denseLayerSizes entry the same way the dense layers read their sizes.
    outputLayerConfBuilder(
      denseLayerConfBuilder(
        poolLayerConfBuilder(
          convLayerConfBuilder(baseLayerConfBuilder(confBuilder.list()), 0),
          1),
        nConvLayers+nPoolLayers
      ),
      nConvLayers+nPoolLayers+nDenseLayers,
      denseLayerSizes(math.min(nDenseLayers - 1, denseLayerSizes.length - 1))
    )
  }
}
