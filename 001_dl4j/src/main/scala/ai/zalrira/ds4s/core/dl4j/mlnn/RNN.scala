/*
 * Builds a Deeplearning4j list configuration for a recurrent network as a subclass of MLNN,
 * passing every constructor setting up to MLNN. layerConfBuilder chains three steps on one
 * ListBuilder: baseLayerConfBuilder, then recurLayerConfBuilder, which adds the recurrent layers
 * at indexes 0 to nRecurLayers-1, then outputLayerConfBuilder, which adds an RnnOutputLayer at
 * index nRecurLayers. Each per-layer array is read with its index clamped to its last element, so
 * a shorter array repeats its last value for the remaining layers. A non-empty weights array swaps
 * the output loss for a class-weighted version of the same loss.
 */
package ai.zalrira.ds4s.core.dl4j.mlnn

import org.deeplearning4j.nn.api.OptimizationAlgorithm
import org.deeplearning4j.nn.conf.layers._
import org.deeplearning4j.nn.conf.{BackpropType, GradientNormalization, NeuralNetConfiguration, Updater}
import org.deeplearning4j.nn.conf.NeuralNetConfiguration.ListBuilder
import org.deeplearning4j.nn.conf.inputs.InputType.Type
import org.deeplearning4j.nn.weights.WeightInit
import org.nd4j.linalg.activations.Activation
import org.nd4j.linalg.lossfunctions.LossFunctions.LossFunction
import org.nd4j.linalg.lossfunctions.impl._
import org.nd4j.linalg.factory.Nd4j

/**
  * Class for building Recurrent Neural Networks
  */
@SerialVersionUID(827878L)
class RNN (seed: Long = 2018L
           , l2: Double = 0
           , l1: Double = 0
           , l2Bias: Double = 0
           , l1Bias: Double = 0
           , weightNoise: Boolean = false
           , weightRetainProbability: Double = 1
           , applyToBiases: Boolean = false
           , optimizationAlgo: OptimizationAlgorithm = OptimizationAlgorithm.STOCHASTIC_GRADIENT_DESCENT
           , miniBatch: Boolean = true
           , learningRate: Double = 1e-1
           , beta1: Double = 0.9
           , beta2: Double = 0.999
           , epsilon: Double = 1e-8
           , momentum: Double = 0.9
           , rmsDecay: Double = 0.95
           , rho: Double = 0.95
           , updater: Updater = Updater.NESTEROVS
           , gradientNormalization: GradientNormalization = GradientNormalization.None
           , gradientNormalizationThreshold: Double = 1
           , inputSize: Int
           , inputType: Type = Type.RNN
           , height: Int = 10
           , width: Int = 10
           , depth: Int = 10
           , channels: Int = 3
           , outputSize: Int
           , lossFunction: LossFunction
           , outputLayerActivation: Activation
           , outputLayerWeightInit: WeightInit = WeightInit.XAVIER
           , outputLayerBiasInit: Double = 0
           , weights: Array[Double] = Array[Double]()
           , pretrain: Boolean = false
           , backprop: Boolean = true
           , backpropType: BackpropType = BackpropType.TruncatedBPTT
           , tBPTTForwardLength: Int = 100
           , tBPTTBackwardLength: Int = 100
           , setListener: Boolean = true
           , listenType: String = "console"
           , listenFreq: Int = 1
           , storagePath: String = ""
           , enableRemote: Boolean = false
           , nRecurLayers: Int = 1
           , recurLayerTypes: Array[String] = Array[String]("GLSTM")
           , recurLayerSizes: Array[Int] = Array[Int](1)
           , recurLayerActivations:  Array[Activation] = Array[Activation](Activation.TANH)
           , recurLayerWeightInits:  Array[WeightInit] = Array[WeightInit](WeightInit.XAVIER)
           , recurLayerBiasInits:  Array[Double] = Array[Double](0)
          ) extends MLNN(
            seed = seed,
            l2 = l2,
            l1 = l1,
            l2Bias = l2Bias,
            l1Bias = l1Bias,
            weightNoise = weightNoise,
            weightRetainProbability = weightRetainProbability,
            applyToBiases = applyToBiases,
            optimizationAlgo = optimizationAlgo,
            miniBatch = miniBatch,
            learningRate = learningRate,
            beta1 = beta1,
            beta2 = beta2,
            epsilon = epsilon,
            momentum = momentum,
            rmsDecay = rmsDecay,
            rho = rho,
            updater = updater,
            gradientNormalization = gradientNormalization,
            gradientNormalizationThreshold = gradientNormalizationThreshold,
            inputSize = inputSize,
            inputType = inputType,
            height = height,
            width = width,
            depth = depth,
            channels = channels,
            outputSize = outputSize,
            lossFunction = lossFunction,
            outputLayerActivation = outputLayerActivation,
            outputLayerWeightInit = outputLayerWeightInit,
            outputLayerBiasInit = outputLayerBiasInit,
            weights = weights,
            pretrain = pretrain,
            backprop = backprop,
            backpropType = backpropType,
            tBPTTForwardLength = tBPTTForwardLength,
            tBPTTBackwardLength = tBPTTBackwardLength,
            setListener = setListener,
            listenType = listenType,
            listenFreq = listenFreq,
            storagePath = storagePath,
            enableRemote = enableRemote
          ) with Serializable {
  /**
    * Recurrent Layer Configuration Builder
    *
    * @param listBuilder Layer configuration builder
    * @param startIndex  The index of the first recurrent layer
    * @param startInSize The input size of the first recurrent layer
    * @return Layer configuration builder with desired recurrent layers set
    */
  protected def recurLayerConfBuilder(listBuilder: ListBuilder, startIndex: Int, startInSize: Int): ListBuilder = {
    // The clamp means recurLayerTypes, recurLayerSizes, recurLayerActivations,
    // recurLayerWeightInits and recurLayerBiasInits must each be non-empty, since length-1 would
    // otherwise give index -1 and throw. For example, types Array("LSTM") with nRecurLayers 3
    // gives three LSTM layers.
    for (i <- 0 until nRecurLayers) recurLayerTypes(math.min(i, recurLayerTypes.length-1)) match {
      // Type names are matched exactly and are case-sensitive.
      case "LSTM" =>
        // For layer i > 0, nIn is the previous layer's clamped nOut, so the stack chains. With
        // recurLayerSizes Array(64, 32), three layers and inputSize 10, the sizes run 10→64, 64→32
        // and 32→32.
        val rBuilder: LSTM.Builder = new LSTM.Builder()
          .nIn(if (i != 0) recurLayerSizes(math.min(i - 1, recurLayerSizes.length-1)) else startInSize)
          .nOut(recurLayerSizes(math.min(i, recurLayerSizes.length-1)))
          .activation(recurLayerActivations(math.min(i, recurLayerActivations.length-1)))
          .weightInit(recurLayerWeightInits(math.min(i, recurLayerWeightInits.length-1)))
          .biasInit(recurLayerBiasInits(math.min(i, recurLayerBiasInits.length-1)))
        // Layers are placed at startIndex + i, so the output layer must go at startIndex +
        // nRecurLayers to follow them.
        listBuilder.layer(startIndex + i, rBuilder.build())
      // If any single layer is GBLSTM, the whole network trains with standard backprop, even when
      // the other layers are unidirectional.
      case "GBLSTM" =>
        val rBuilder: GravesBidirectionalLSTM.Builder = new GravesBidirectionalLSTM.Builder()
          .nIn(if (i != 0) recurLayerSizes(math.min(i - 1, recurLayerSizes.length-1)) else startInSize)
          .nOut(recurLayerSizes(math.min(i, recurLayerSizes.length-1)))
          .activation(recurLayerActivations(math.min(i, recurLayerActivations.length-1)))
          .weightInit(recurLayerWeightInits(math.min(i, recurLayerWeightInits.length-1)))
          .biasInit(recurLayerBiasInits(math.min(i, recurLayerBiasInits.length-1)))
        // A bidirectional layer can't be trained with truncated BPTT, so the network uses standard backprop.
        listBuilder.backpropType(BackpropType.Standard)
        // backpropType is set on the shared builder before this layer is added, replacing whatever
        // backprop type was set on it earlier.
        listBuilder.layer(startIndex + i, rBuilder.build())
      // The fallback covers the default "GLSTM" and any other name not matched above, so a
      // misspelt type quietly becomes a GravesLSTM.
      case _ =>
        val rBuilder: GravesLSTM.Builder = new GravesLSTM.Builder()
          .nIn(if (i != 0) recurLayerSizes(math.min(i - 1, recurLayerSizes.length-1)) else startInSize)
          .nOut(recurLayerSizes(math.min(i, recurLayerSizes.length-1)))
          .activation(recurLayerActivations(math.min(i, recurLayerActivations.length-1)))
          .weightInit(recurLayerWeightInits(math.min(i, recurLayerWeightInits.length-1)))
          .biasInit(recurLayerBiasInits(math.min(i, recurLayerBiasInits.length-1)))
        listBuilder.layer(startIndex + i, rBuilder.build())
    }

    // The builder passed in is changed in place and returned for chaining into
    // outputLayerConfBuilder.
    listBuilder
  }

  /**
    * Output Layer configuration Builder
    *
    * @param listBuilder Layer configuration builder
    * @param index       The index of the output layer
    * @param nIn         The input size of the output layer
    * @return Layer configuration builder with desired output layer set
    */
  override protected def outputLayerConfBuilder(listBuilder: ListBuilder, index: Int, nIn: Int): ListBuilder = {
    // Sequence output through RnnOutputLayer matches the recurrent layers, which emit one vector
    // per time step. nIn comes from the caller as the last recurrent layer's size.
    val outputLayerBuilder: RnnOutputLayer.Builder = new RnnOutputLayer.Builder(lossFunction)
      .nIn(nIn)
      .nOut(outputSize)
      .activation(outputLayerActivation)
      .weightInit(outputLayerWeightInit)
      .biasInit(outputLayerBiasInit)
    // When weights is empty, the loss given to the Builder constructor is kept unweighted.
    if (!weights.isEmpty) {
      // The weights array holds one entry per output unit. For example, with outputSize 3,
      // Array(1.0, 2.0, 1.0) doubles the second output's share of the loss.
      val classWeights = Nd4j.create(weights)
      // Calling lossFunction again replaces the unweighted loss from the constructor with a
      // weighted loss object built from classWeights.
      outputLayerBuilder.lossFunction(lossFunction match {
        case LossFunction.MSE => new LossMSE(classWeights)
        case LossFunction.L1 => new LossL1(classWeights)
        case LossFunction.XENT => new LossBinaryXENT(classWeights)
        case LossFunction.MCXENT => new LossMCXENT(classWeights)
        // SQUARED_LOSS maps to the same weighted class as MSE.
        case LossFunction.SQUARED_LOSS => new LossMSE(classWeights)
        case LossFunction.NEGATIVELOGLIKELIHOOD => new LossNegativeLogLikelihood(classWeights)
        case LossFunction.MEAN_ABSOLUTE_ERROR => new LossMAE(classWeights)
        case LossFunction.MEAN_ABSOLUTE_PERCENTAGE_ERROR => new LossMAPE(classWeights)
        case LossFunction.MEAN_SQUARED_LOGARITHMIC_ERROR => new LossMSLE(classWeights)
        case LossFunction.L2 => new LossL2(classWeights)
      })
    }
    // Returns the same ListBuilder with the output layer added at index.
    listBuilder.layer(index, outputLayerBuilder.build())
  }

  /**
    * Basic layer configuration Builder
    *
    * @param confBuilder Layer configuration builder
    * @return Fully configured layer configuration builder
    */
  override protected def layerConfBuilder(confBuilder: NeuralNetConfiguration.Builder): ListBuilder = {
    // Recurrent layers start at index 0 with inputSize as the first nIn, and the output layer sits
    // at index nRecurLayers. Its nIn is the size of the last recurrent layer, clamped in the same
    // way: sizes Array(64, 32) with three layers give 32. nRecurLayers must be at least 1, or the
    // size lookup uses index -1.
    outputLayerConfBuilder(
      recurLayerConfBuilder(
        baseLayerConfBuilder(confBuilder.list()),
        startIndex = 0,
        startInSize = inputSize
      ),
      nRecurLayers,
      recurLayerSizes(math.min(nRecurLayers-1, recurLayerSizes.length-1))
    )
  }
}
