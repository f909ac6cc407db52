/*
 * Standardizes an array-of-doubles column as a Spark ML Transformer. transform turns the feature
 * column into an RDD, and getStatistics reduces it to a per-index mean and population standard
 * deviation. normalizeColumn orders those statistics by index into lists and applies a UDF that
 * subtracts the mean and divides by the std, appending the result as the YHatCols column.
 * transformSchema validates the id, feature and split column types and declares that output
 * column.
 */
package com.valnelin.typeform_structure.models.transformations

import com.valnelin.typeform_structure.models.transformations.params.NormalizationParams
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Dataset, functions}

class Normalizer(override val uid: String) extends Transformer with NormalizationParams {
  def this() = this(Identifiable.randomUID("Normalizer"))

  def copy(extra: ParamMap): Normalizer = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    // fieldIndex throws when the named column is absent, so a missing column fails before any type
    // check.
    val idxFormId = schema.fieldIndex($(idCol))
    val form_id_col = schema.fields(idxFormId)
    val formIdType = form_id_col.dataType
    if (formIdType != IntegerType)
      throw new Exception(s"Input type for form_id  ${form_id_col.dataType} , it should be IntegerType")

    val idxProperties = schema.fieldIndex($(XCols))
    val xCol = schema.fields(idxProperties)
    val xColType = xCol.dataType
    // ArrayType equality includes containsNull, so this accepts only arrays declared as
    // nullable-element double arrays; a containsNull = false array is rejected.
    if (xColType != ArrayType(DoubleType))
      throw new Exception(s"Input type for form_id  ${xCol.dataType} , it should be ArrayType(DoubleType)")

    val idxUse = schema.fieldIndex($(dataSplit))
    val use_id_col = schema.fields(idxUse)
    val useIdType = use_id_col.dataType
    if (useIdType != IntegerType)
      throw new Exception(s"Input type for form_id  ${use_id_col.dataType} , it should be IntegerType")

    // add returns a new schema; the appended array is declared with non-null elements.
    schema.add(StructField($(YHatCols) , ArrayType(DoubleType,false)))
  }

  def setIdCol(value: String): this.type = {
    log.warn(s"Setting the ${idCol.doc} param to $idCol")
    set(idCol, value)
  }

  def setXCols(value: String): this.type = {
    log.warn(s"Setting the ${XCols.doc} param to $XCols")
    set(XCols, value)
  }

  def setYHatCols(value: String): this.type = {
    log.warn(s"Setting the ${YHatCols.doc} param to $YHatCols")
    set(YHatCols, value)
  }

  def setDataSplit(value: String): this.type = {
    log.warn(s"Setting the ${dataSplit.doc} param to $dataSplit")
    set(dataSplit, value)
  }

  /**
   * Keys of the result are array positions, not column names; the row count m is a separate Spark
   * job run before the aggregation.
   */
  def getStatistics(input: RDD[Array[Double]]): Map[Int, (Double, Double)] = {

    val m = input.count()

    // Accumulates per column index the sum and the sum of squares
    def within(c: scala.collection.mutable.Map[Int,
      (Double, Double)], e: (Double, Int)): scala.collection.mutable.Map[Int, (Double, Double)] = {
      val cv = c.getOrElse(e._2, (0.0, 0.0))
      c += (e._2 ->(cv._1 + e._1, cv._2 + e._1 * e._1))
    }

    def between(c1: scala.collection.mutable.Map[Int, (Double, Double)], c2: scala.collection.mutable.Map[Int,
      (Double, Double)]): scala.collection.mutable.Map[Int, (Double, Double)] = {
      // Merges one partition's map into another; keys present only in c1 stay unchanged.
      for ((k, (v1, v2)) <- c2) {
        val c1Val = c1.getOrElse(k, (0.0, 0.0))
        c1 +=(k ->(c1Val._1 + v1, c1Val._2 + v2))
      }
      c1
    }

    val rowMatrixN = input.flatMap(_.zipWithIndex).aggregate(scala.collection.mutable.Map[Int, (Double, Double)]())(within, between).toMap.map {
      elem => {
        val column = elem._1
        // "std" is the square root of E[x^2] minus mean^2. For column values 0 and 4 with m = 2:
        // mean = 2, std = sqrt((0 + 16) / 2 - 4) = 2. Every row counts in m, so the arrays are
        // assumed to be the same length.
        val mean = elem._2._1 / m
        val std = math.sqrt(elem._2._2 / m - mean * mean)
        (column, (mean, std))
      }
    }

    rowMatrixN

  }

  /**
   * mean and std are indexed by position, so an array longer than the statistics lists throws.
   * Example: value 5, mean 2, std 0 gives divisor 1 and result 3.
   */
  def runNormalization(input: scala.collection.mutable.WrappedArray[Double], mean: List[Double], std: List[Double]): Array[Double] = {
    input
      .zipWithIndex
      .map { case (feature_value, index) =>
        val standarizeStd = if (std(index) == 0) 1.0 else std(index)
        (feature_value - mean(index)) / standarizeStd
      }
      .toArray
  }

  def normalizeColumn(dataset: Dataset[_], statistics: Map[Int, (Double, Double)]): DataFrame = {
    // Sorting by index lines list position i up with array index i; indices come from
    // zipWithIndex, so they run contiguously from 0.
    val mean = statistics.toList.sortBy(_._1).map { case (_, (meanV, _)) => meanV }
    val std = statistics.toList.sortBy(_._1).map { case (_, (_, stdV)) => stdV }

    // The mean and std lists are captured in the UDF closure and sent to executors.
    val normalize = functions.udf { xs: scala.collection.mutable.WrappedArray[Double] => runNormalization(xs, mean, std) }
    val input = dataset.col($(XCols))
    // Appending a column with the normalized values
    dataset.select(functions.col("*"), normalize(input).as($(YHatCols)))
  }

  override def transform(dataset: Dataset[_]): DataFrame = {
    import dataset.sqlContext.implicits._
    // Extract the feature column from the dataset
    val i = dataset.select($(XCols)).as[Array[Double]]

    // Statistics are computed from the same dataset that is then normalized.
    normalizeColumn(dataset, getStatistics(i.rdd))
  }
}
