package ai.zalrira.ds4s.core.dl4j.cgnn

import org.deeplearning4j.nn.conf.inputs.InputType

/**
  * The type of one input of a [[CGNN]]. Each size is None where its type does not use it.
  */
@SerialVersionUID(73847878L)
case class IType(inputType: InputType.Type,
                 inputSize: Option[Int] = None,
                 height: Option[Int] = None,
                 width: Option[Int] = None,
                 depth: Option[Int] = None,
                 channels: Option[Int] = None) extends Serializable
