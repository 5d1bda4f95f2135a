/*
 * Builds and initialises a DL4J ComputationGraph from constructor parameters, with network-wide
 * settings handled by NNBase and graph structure handled here. The inherited builders fill a
 * NeuralNetConfiguration.Builder. That builder is turned into a GraphBuilder, which receives the
 * inputs, outputs, input types, backprop mode and then each CGVertex before build(). Each call to
 * model builds a fresh configuration and network, initialises it, and optionally attaches a
 * listener chosen by listenType.
 */
package ai.zalrira.ds4s.core.dl4j.cgnn

import ai.zalrira.ds4s.core.dl4j.nnbase.NNBase
import ai.zalrira.ds4s.core.dl4j.ui.UIStarter
import org.deeplearning4j.nn.api.OptimizationAlgorithm
import org.deeplearning4j.nn.conf.{BackpropType, ComputationGraphConfiguration, GradientNormalization, NeuralNetConfiguration, Updater}
import org.deeplearning4j.nn.conf.inputs.InputType
import org.deeplearning4j.nn.conf.layers.Convolution3D
import org.deeplearning4j.nn.graph.ComputationGraph

/**
  * [[ComputationGraph Network]]
  *
  * May have multiple inputs, and/or multiple outputs
  * Also supports a range of more complex architectures that MultiLayerNetwork does not:
  * Multiple independent inputs
  * Multiple output layers
  * Layers connected to other layers in addition to the immediately adjacent layer
  * Non-sequential layer ordering (however, the ordering must be a valid topological ordering)
  */
@SerialVersionUID(67717878L)
class CGNN(seed: Long = 2018L, l2: Double = 0.0, l1: Double = 0.0, l2Bias: Double = 0.0, l1Bias: Double = 0.0,
           weightNoise: Boolean = false, weightRetainProbability: Double = 1.0, applyToBiases: Boolean = false,
           optimizationAlgo: OptimizationAlgorithm = OptimizationAlgorithm.STOCHASTIC_GRADIENT_DESCENT,
           miniBatch: Boolean = true, learningRate: Double = 1e-1, beta1: Double = 0.9, beta2: Double = 0.999,
           epsilon: Double = 1e-8, momentum: Double = 0.9, rmsDecay: Double = 0.95, rho: Double = 0.95,
           updater: Updater = Updater.NESTEROVS, gradientNormalization: GradientNormalization = GradientNormalization.None,
           gradientNormalizationThreshold: Double = 1.0, pretrain: Boolean = false, backprop: Boolean = true,
           backpropType: BackpropType = BackpropType.Standard, tBPTTForwardLength: Int = 100, tBPTTBackwardLength: Int = 100,
           setListener: Boolean = true, listenType: String = "console", listenFreq: Int = 1,
           storagePath: String = "", enableRemote: Boolean = false,
           inputs: Array[String], outputs: Array[String], vertices: Array[CGVertex], inputTypes: Option[Array[IType]] = None,
           allowDisconnected: Boolean = false, allowNoOutput: Boolean = false)
  extends NNBase(seed, l2, l1, l2Bias, l1Bias, weightNoise, weightRetainProbability, applyToBiases,
    optimizationAlgo, miniBatch, learningRate,
    beta1, beta2, epsilon, momentum, rmsDecay, rho,
    updater, gradientNormalization, gradientNormalizationThreshold) with Serializable {
  /**
    * [[ComputationGraphConfiguration]]
    *
    * @return
    */
  protected def conf: ComputationGraphConfiguration = {
    // The base, regularisation and optimisation settings are applied first, because
    // vertexConfBuilder switches from the network builder to a GraphBuilder and only works on the
    // graph from then on.
    vertexConfBuilder(optConfBuilder(regConfBuilder(baseConfBuilder()))).build()
  }

  /**
    * Build Graph Vertices
    *
    * @param confBuilder [[NeuralNetConfiguration.Builder]]
    * @return
    */
  protected def vertexConfBuilder(confBuilder: NeuralNetConfiguration.Builder): ComputationGraphConfiguration.GraphBuilder = {
    val graphBuilder = confBuilder.graphBuilder()
    // The graph-wide settings (inputs, outputs, types) are set before any vertex is added, so
    // vertices can refer to the declared input names.
    verticesConfBuilder(baseVertexConfBuilder(graphBuilder))
  }
  /**
    * Base Configuration For Building Graph Vertices
    *
    * @param graphBuilder [[ComputationGraphConfiguration.GraphBuilder]]
    * @return
    */
  protected def baseVertexConfBuilder(graphBuilder: ComputationGraphConfiguration.GraphBuilder): ComputationGraphConfiguration.GraphBuilder = {
    // The GraphBuilder setters mutate and return the same builder, so the chain's result can be
    // discarded and graphBuilder is still returned below.
    graphBuilder
      .allowDisconnected(allowDisconnected)
      .allowNoOutput(allowNoOutput)
      .addInputs(inputs: _*)
      .setOutputs(outputs: _*)

    // Each IType must carry the fields its type reads, or Option.get throws. For example, CNN
    // needs height, width and depth, while CNN3D also needs channels and uses NDHWC order. Any
    // unlisted InputType.Type raises a MatchError.
    inputTypes match {
      case None =>
      case Some(types) => graphBuilder.setInputTypes(types.map(t => t.inputType match {
        case InputType.Type.FF => InputType.feedForward(t.inputSize.get)
        case InputType.Type.CNN => InputType.convolutional(t.height.get, t.width.get, t.depth.get)
        case InputType.Type.CNNFlat => InputType.convolutionalFlat(t.height.get, t.width.get, t.depth.get)
        case InputType.Type.CNN3D => InputType.convolutional3D(Convolution3D.DataFormat.NDHWC, t.depth.get, t.height.get, t.width.get, t.channels.get)
        case InputType.Type.RNN => InputType.recurrent(t.inputSize.get)
      }): _*)
    }

    // The tBPTT lengths are applied only in truncated mode. With the default Standard type, the
    // builder's backprop setting is left untouched and both lengths are ignored.
    if (backpropType == BackpropType.TruncatedBPTT) {
      graphBuilder.backpropType(BackpropType.TruncatedBPTT)
        .tBPTTForwardLength(tBPTTForwardLength)
        .tBPTTBackwardLength(tBPTTBackwardLength)
    }
    graphBuilder
  }

  protected def verticesConfBuilder(graphBuilder: ComputationGraphConfiguration.GraphBuilder): ComputationGraphConfiguration.GraphBuilder = {
    // Vertices are added in array order, each through CGVertex.oneVertexConfBuilder on the shared
    // builder.
    vertices.foreach(vertex => CGVertex.oneVertexConfBuilder(graphBuilder, vertex))
    graphBuilder
  }

  protected def outputConfBuilder(graphBuilder: ComputationGraphConfiguration.GraphBuilder): ComputationGraphConfiguration.GraphBuilder = {
    graphBuilder.setOutputs(outputs: _*)
    graphBuilder
  }

  /**
    * Build Computation Graph Network Model
    *
    * @return
    */
  def model: ComputationGraph = {
    // conf is rebuilt on every call, so each model call yields a new, separately initialised
    // network. The listener is attached only after init().
    val net = new ComputationGraph(conf)
    net.init()
    if (setListener) startListener(net)
    net
  }

  /**
    * Set Listener For [[org.deeplearning4j.nn.graph.ComputationGraph]]
    *
    * @param net [[org.deeplearning4j.nn.graph.ComputationGraph]]
    */
  protected def startListener(net: ComputationGraph): Unit = {
    // Any listenType other than "ui" or "file", including the default "console", falls through to
    // console output. "file" writes to storagePath, which defaults to an empty string.
    listenType match {
      case "ui" => UIStarter.initNewInMemory(net, listenFreq, enableRemote)
      case "file" => UIStarter.write2File(net, storagePath, listenFreq)
      case _ => UIStarter.initNewInConsole(net, listenFreq)
    }
  }
}
