/*
 * Turns one set of constructor settings into a DL4J NeuralNetConfiguration.Builder in three steps.
 * The first is a fresh builder that carries the seed. The second adds L1 and L2 penalties on
 * weights and biases, with optional DropConnect. The third sets the optimization algorithm, the
 * mini-batch flag, gradient normalization and an updater object chosen from the Updater value.
 * Each step sets fields on the builder it is given and hands that same builder back.
 */
package ai.zalrira.ds4s.core.dl4j.nnbase

import org.deeplearning4j.nn.api.OptimizationAlgorithm
import org.deeplearning4j.nn.conf.{GradientNormalization, NeuralNetConfiguration, Updater}
import org.deeplearning4j.nn.conf.weightnoise.DropConnect
import org.nd4j.linalg.learning.config._

/**
  * Global settings shared by every network builder: seed, regularization and optimization. The
  * subclasses chain the three steps as optConfBuilder(regConfBuilder(baseConfBuilder())).
  */
@SerialVersionUID(78667878L)
class NNBase(seed: Long,
             l2: Double,
             l1: Double,
             l2Bias: Double,
             l1Bias: Double,
             weightNoise: Boolean,
             weightRetainProbability: Double,
             applyToBiases: Boolean,
             optimizationAlgo: OptimizationAlgorithm,
             miniBatch: Boolean,
             learningRate: Double,
             beta1: Double,
             beta2: Double,
             epsilon: Double,
             momentum: Double,
             rmsDecay: Double,
             rho: Double,
             updater: Updater,
             gradientNormalization: GradientNormalization,
             gradientNormalizationThreshold: Double) extends Serializable {

  protected def baseConfBuilder(): NeuralNetConfiguration.Builder = {
    new NeuralNetConfiguration.Builder().seed(seed)
  }

  protected def regConfBuilder(confBuilder: NeuralNetConfiguration.Builder): NeuralNetConfiguration.Builder = {
    confBuilder.l1(l1).l2(l2).l1Bias(l1Bias).l2Bias(l2Bias)
    // DropConnect is added only when weightNoise is set; otherwise weightRetainProbability and
    // applyToBiases have no effect.
    if (weightNoise) confBuilder.weightNoise(new DropConnect(weightRetainProbability, applyToBiases))
    confBuilder
  }

  protected def optConfBuilder(confBuilder: NeuralNetConfiguration.Builder): NeuralNetConfiguration.Builder = {
    confBuilder
      .optimizationAlgo(optimizationAlgo)
      .miniBatch(miniBatch)
      .gradientNormalization(gradientNormalization)
      .gradientNormalizationThreshold(gradientNormalizationThreshold)
      .updater(updater match {
        // Each updater takes only the hyperparameters it uses: for example, learningRate is
        // ignored under ADADELTA, and momentum is used only by NESTEROVS.
        case Updater.SGD => new Sgd(learningRate)
        case Updater.ADAM => new Adam(learningRate, beta1, beta2, epsilon)
        case Updater.ADAMAX => new AdaMax(learningRate, beta1, beta2, epsilon)
        case Updater.NADAM => new Nadam(learningRate, beta1, beta2, epsilon)
        case Updater.ADADELTA => new AdaDelta(rho, epsilon)
        case Updater.NESTEROVS => new Nesterovs(learningRate, momentum)
        case Updater.ADAGRAD => new AdaGrad(learningRate, epsilon)
        case Updater.RMSPROP => new RmsProp(learningRate, rmsDecay, epsilon)
        // NoOp applies no update, so the parameters stay at their initial values during training.
        case Updater.NONE => new NoOp()
      })
  }
}
