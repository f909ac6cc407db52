/*
 * Turns rows that each describe one block into one encoding vector per form id. Each block becomes
 * an array of types.size * (P + 1) doubles, where P is the number of property columns taken from
 * XCols. reduceByKey sums these arrays element-wise by form id, and each form then gets a random
 * 0/1 dataSplit flag. Before encoding, transform writes the block-type and property dictionaries
 * wherever their paths are set. transformSchema checks the id column and fixes the output shape,
 * and transform takes its first two fields from it.
 */
package com.valnelin.typeform_structure.encoding.transformations

import com.valnelin.typeform_structure.models.utils.utils.deleteFile
import org.apache.spark.SparkContext
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.functions.{rand, when}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.util.{Failure, Success, Try}

/**
 * One row per block in, one row per form out: for each block type i, slot i * (P + 1) counts the
 * form's blocks of that type and slot i * (P + 1) + 1 + j sums their property j.
 */
class EncodingTypeProperties(override val uid: String) extends Transformer with EncodingParams {
  def this() = this(Identifiable.randomUID("EncodingTypeProperties"))

  def copy(extra: ParamMap): EncodingTypeProperties = defaultCopy(extra)

  /**
   * fieldIndex throws when idCol is absent, and a non-integer id is rejected here. Every input
   * column is dropped, so the output holds only the id, the encoding and dataSplit.
   */
  override def transformSchema(schema: StructType): StructType = {
    val form_id_col = schema.fields(schema.fieldIndex($(idCol)))
    if (form_id_col.dataType != IntegerType)
      throw new Exception(s"Input type for form_id  ${form_id_col.dataType} , it should be IntegerType")

    StructType(Nil)
      .add(StructField($(idCol), IntegerType))
      .add(StructField($(YHatCols), ArrayType(DoubleType)))
      .add(StructField("dataSplit", IntegerType))
  }

  /**
   * Each setter logs the param's doc and its new value at warn level before setting it, and
   * returns this so calls can chain.
   */
  def setTypesOfBlock(value: Map[String, Int]): this.type = {
    log.warn(s"Setting the ${typesOfBlock.doc} param to $value")
    set(typesOfBlock, value)
  }

  def setIdCol(value: String): this.type = {
    log.warn(s"Setting the ${idCol.doc} param to $value")
    set(idCol, value)
  }

  def setXBlockTypesColumn(value: String): this.type = {
    log.warn(s"Setting the ${XBlockTypesColumn.doc} param to $value")
    set(XBlockTypesColumn, value)
  }

  def setXCols(value: (Int, String)): this.type = {
    log.warn(s"Setting the ${XCols.doc} param to $value")
    set(XCols, value)
  }

  def setYHatCols(value: String): this.type = {
    log.warn(s"Setting the ${YHatCols.doc} param to $value")
    set(YHatCols, value)
  }

  def setDataSplit(value: Double): this.type = {
    log.warn(s"Setting the ${dataSplit.doc} param to $value")
    set(dataSplit, value)
  }

  def setTypesBlockDictionaryFile(value: String): this.type = {
    log.warn(s"Setting the ${typesBlockDictionaryFile.doc} param to $value")
    set(typesBlockDictionaryFile, value)
  }

  def setTypesPropertiesDictionaryFile(value: String): this.type = {
    log.warn(s"Setting the ${typesPropertiesDictionaryFile.doc} param to $value")
    set(typesPropertiesDictionaryFile, value)
  }

  private def saveDictionary(sc: SparkContext, location: Try[String], entries: Seq[(String, Int)]): Unit = {
    location match {
      case Success(filePath) =>
        deleteFile(filePath)
        sc.parallelize(entries.sortBy(_._2).map(e => s"${e._1},${e._2}"), 1).saveAsTextFile(s"s3a://$filePath")
      case Failure(e) => log.warn(s"${e.getMessage} or Value for the dictionary file not povided ")
    }
  }

  override def transform(dataset: Dataset[_]): DataFrame = {
    val types = $(typesOfBlock)
    val (numberOfColumns, firstProperty) = $(XCols)
    val columns = dataset.columns
    val first = columns.indexOf(firstProperty)
    // The properties are the columns from firstProperty up to numberOfColumns (exclusive). With
    // form_id, block_type, required, max_length and XCols (4, "required"), this gives required and
    // max_length, so slots is 3.
    val properties = columns.slice(first, numberOfColumns)
    val slots = properties.length + 1
    val sc = dataset.sparkSession.sparkContext

    saveDictionary(sc, Try($(typesBlockDictionaryFile)), types.toSeq)
    // The property dictionary maps each property column name to its offset j inside a type's slot
    // group.
    saveDictionary(sc, Try($(typesPropertiesDictionaryFile)), properties.zipWithIndex)

    val idIndex = columns.indexOf($(idCol))
    val typeIndex = columns.indexOf($(XBlockTypesColumn))

    // A block of an unknown type adds nothing, but its form still gets a row.
    val encoded = dataset.toDF().rdd.map { row =>
      // Every array has the same length, so the element-wise zip in reduceByKey never truncates.
      // With two types and two properties, the length is 6.
      val block = new Array[Double](types.size * slots)
      types.get(row.getString(typeIndex)).foreach { i =>
        block(i * slots) = 1.0
        properties.indices.foreach { j =>
          // true gives 1 and false gives 0, a Number gives its double value, and null or any other
          // value gives 0. A short_text block with true and 3 becomes [1, 1, 3, 0, 0, 0].
          block(i * slots + 1 + j) = row.get(first + j) match {
            case b: Boolean => if (b) 1.0 else 0.0
            case n: Number => n.doubleValue
            case _ => 0.0
          }
        }
      }
      (row.getInt(idIndex), block)
    }.reduceByKey((a, b) => a.zip(b).map(e => e._1 + e._2))
      .map(e => Row(e._1, e._2.toSeq))

    // take(2) keeps the id and encoding fields because dataSplit is added afterwards by
    // withColumn, and the call also runs the IntegerType check. rand() is unseeded and lies in [0,
    // 1), so the split changes between runs, and a dataSplit of 1.0 marks every form 1.
    val output = StructType(transformSchema(dataset.schema).fields.take(2))
    dataset.sparkSession.createDataFrame(encoded, output)
      .withColumn("dataSplit", when(rand() < $(dataSplit), 1).otherwise(0))
  }
}
