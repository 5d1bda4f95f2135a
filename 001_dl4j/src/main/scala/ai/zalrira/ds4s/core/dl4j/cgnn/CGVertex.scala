package ai.zalrira.ds4s.core.dl4j.cgnn

import org.deeplearning4j.nn.conf.ComputationGraphConfiguration.GraphBuilder
import org.deeplearning4j.nn.conf.graph.GraphVertex
import org.deeplearning4j.nn.conf.layers.Layer

/**
  * One named vertex of a [[CGNN]], fed by the vertices or inputs named in inputs: a layer or a
  * graph vertex (such as MergeVertex or ElementWiseVertex).
  */
@SerialVersionUID(67867878L)
case class CGVertex(name: String,
                    inputs: Array[String],
                    layer: Option[Layer] = None,
                    graphVertex: Option[GraphVertex] = None) extends Serializable

object CGVertex extends Serializable {
  /** Adds the vertex to the graph under its name with its inputs. */
  def oneVertexConfBuilder(graphBuilder: GraphBuilder, vertex: CGVertex): GraphBuilder = {
    vertex.layer match {
      case Some(layer) => graphBuilder.addLayer(vertex.name, layer, vertex.inputs: _*)
      case None => graphBuilder.addVertex(vertex.name, vertex.graphVertex.get, vertex.inputs: _*)
    }
  }
}
