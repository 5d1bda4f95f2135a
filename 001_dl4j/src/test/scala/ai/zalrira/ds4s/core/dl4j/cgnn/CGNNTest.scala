/*
 * Builds a small two-input graph with a dense layer on each input, merged into one output. The
 * tests check its parameter count, that it trains, that an input type without a size fails, and
 * that a serialized builder yields the same configuration.
 */
package ai.zalrira.ds4s.core.dl4j.cgnn

import java.io._

import org.deeplearning4j.nn.conf.graph.MergeVertex
import org.deeplearning4j.nn.conf.inputs.InputType
import org.deeplearning4j.nn.conf.layers.{DenseLayer, OutputLayer}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.nd4j.linalg.activations.Activation
import org.nd4j.linalg.dataset.MultiDataSet
import org.nd4j.linalg.factory.Nd4j
import org.nd4j.linalg.lossfunctions.LossFunctions.LossFunction

class CGNNTest {
  /**
   * Neither dense layer sets nIn, so the input sizes 3 and 2 given here are what size them.
   */
  private def cgnn(inputTypes: Array[IType] = Array(IType(InputType.Type.FF, inputSize = Some(3)),
                                                    IType(InputType.Type.FF, inputSize = Some(2)))) =
    new CGNN(setListener = false, inputs = Array("a", "b"), outputs = Array("out"), inputTypes = Some(inputTypes),
      vertices = Array(
        CGVertex("denseA", Array("a"), layer = Some(new DenseLayer.Builder().nOut(4).build())),
        CGVertex("denseB", Array("b"), layer = Some(new DenseLayer.Builder().nOut(4).build())),
        CGVertex("merge", Array("denseA", "denseB"), graphVertex = Some(new MergeVertex())),
        CGVertex("out", Array("merge"), layer = Some(new OutputLayer.Builder(LossFunction.MSE)
          .nOut(1).activation(Activation.IDENTITY).build()))))

  @Test def buildsAGraphFromItsVerticesThatTrains(): Unit = {
    val net = cgnn().model
    // denseA has 3*4 weights plus 4 biases and denseB has 2*4 plus 4; the merge concatenates them
    // to 8 values, and out has 8*1 plus 1, for 37 parameters.
    assertEquals(3 * 4 + 4 + 2 * 4 + 4 + 8 * 1 + 1, net.numParams)
    val data = new MultiDataSet(Array(Nd4j.rand(6, 3), Nd4j.rand(6, 2)), Array(Nd4j.rand(6, 1)))
    // The output has one row per example, 6, and one column from out's nOut of 1.
    assertArrayEquals(Array(6L, 1L), net.output(data.getFeatures: _*)(0).shape())
    val before = net.score(data)
    (1 to 20).foreach(_ => net.fit(data))
    assertTrue(net.score(data) < before)
  }

  @Test def anInputTypeLackingASizeThrows(): Unit = {
    // Input types with no inputSize make building the model throw NoSuchElementException.
    assertThrows(classOf[NoSuchElementException], () => cgnn(Array(IType(InputType.Type.FF), IType(InputType.Type.FF))).model)
  }

  @Test def aSerializedGraphBuilderBuildsTheSameModel(): Unit = {
    val bytes = new ByteArrayOutputStream()
    new ObjectOutputStream(bytes).writeObject(cgnn())
    val read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray)).readObject().asInstanceOf[CGNN]
    assertEquals(cgnn().model.getConfiguration, read.model.getConfiguration)
  }
}
