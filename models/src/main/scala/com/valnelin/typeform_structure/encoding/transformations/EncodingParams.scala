package com.valnelin.typeform_structure.encoding.transformations

import org.apache.spark.ml.param.{Param, Params}

trait EncodingParams extends Params {

  final val typesOfBlock = new Param[Map[String, Int]](
    this, "typesOfBlock", "Block type to its index in the encoding"
  )

  final val idCol = new Param[String](
    this, "idCol", "Column with the form id"
  )

  final val XBlockTypesColumn = new Param[String](
    this, "XBlockTypesColumn", "Column with the type of the block"
  )

  /**
   * The input's column count and the name of its first property column: the properties are the
   * columns from that one up to the count (exclusive).
   */
  final val XCols = new Param[(Int, String)](
    this, "XCols", "columns with the properties of the block"
  )

  final val YHatCols = new Param[String](
    this, "YHatCols", "column with the encoding of the form"
  )

  final val dataSplit = new Param[Double](
    this, "dataSplit", "share of the forms used for training"
  )

  final val typesBlockDictionaryFile = new Param[String](
    this, "typesBlockDictionaryFile", "Location of the block types dictionary"
  )

  final val typesPropertiesDictionaryFile = new Param[String](
    this, "typesPropertiesDictionaryFile", "Location of the properties dictionary"
  )

}
