/*
 * Builds a Spark ML transformer that turns rows of an id and a feature array into a centered
 * pairwise kernel matrix, one row per pair. transform runs kernelize and then normalize. kernelize
 * cross-joins the data with itself and applies the configured kernel function, putting the ids in
 * _0 and _1 and the value in _2. normalize then double-centers _2 into the YHatCols column.
 * SuitKernels supplies Gaussian kernels, and its array overload matches the function type the
 * transformer accepts.
 */
package com.valnelin.typeform_structure.models.transformations

import java.lang.Math

import breeze.linalg.{*, sum, DenseMatrix, DenseVector}
import breeze.numerics.{exp, pow}

import com.valnelin.typeform_structure.models.transformations.params.{KernelParams}
import org.apache.spark.sql.types._
import org.apache.spark.ml.param.{ParamMap}
import org.apache.spark.sql.expressions.{UserDefinedFunction}
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{Dataset, DataFrame}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.util.{Identifiable}

import scala.collection.mutable.WrappedArray
object SuitKernels extends Serializable {
  /**
   * Subtracts b from each row of a and sums the squares per row to get the squared distance, then
   * scales it by -0.5 over windowLength squared. Exponents below threshold are raised to it.
   * Example: windowLength 1, row (0,0) and b (1,1) give distance 2 and exponent -1, so the result
   * is about 0.368; with threshold -0.5 it becomes exp(-0.5), about 0.607. A missing windowLength
   * key throws.
   */
  def gaussian(hp: Map[String, Double], a: DenseMatrix[Double], b: DenseVector[Double], threshold: Double): DenseVector[Double] = {
    val diffsSquared = pow(a(*, ::) - b, 2)
    val squareEuclidianDistance = sum(diffsSquared(*, ::))
    val exponent =  (-0.5 * squareEuclidianDistance) / (hp("windowLength")  * hp("windowLength"))
    val capPower = exponent.toArray.map(elem => if (elem < threshold) threshold else elem)
    val gaussianKernel = exp(DenseVector(capPower))
    gaussianKernel
  }
  def gaussian(hp: Map[String, Double], a: DenseVector[Double], b: DenseVector[Double], threshold: Double): Double = {
    val exponent =  (-0.5 * sum(pow(a - b, 2))) / (hp("windowLength")  * hp("windowLength"))
    // Like the matrix overload, this returns exp(threshold) when the exponent is at or below it.
    if (exponent <= threshold) Math.exp(threshold) else Math.exp(exponent)
  }
  /**
   * Pairs elements with zip, so extra elements of the longer array are ignored; this signature
   * fits setKernelFunction.
   */
  def gaussian(hp: Map[String, Double], a: Array[Double], b: Array[Double], threshold: Double): Double = {
    val exponent =  (-0.5 * a.zip(b).map(e => Math.pow(e._1 - e._2, 2)).sum) / (hp("windowLength")  * hp("windowLength"))
    if (exponent <= threshold)  Math.exp(threshold) else Math.exp(exponent)
  }
}

sealed trait Kernel {
  def kernelize(data: Dataset[_], f: (((Map[String, Double], Array[Double], Array[Double], Double) => Double))): DataFrame

  def normalize(data: DataFrame): DataFrame

}

class Kernels(override val uid: String)
  extends Transformer with Kernel with KernelParams {

  def this() = this(Identifiable.randomUID("Kernel Class"))

  override def toString: String = {
    s"Kernel"
  }

  override def copy(extra: ParamMap): Kernels = {
    defaultCopy(extra)
  }

  /**
   * Throws unless idCol is DoubleType and XCols is an array of doubles. The result lists _0, _1
   * and _2 followed by YHatCols, matching what normalize outputs.
   */
  override def transformSchema(schema: StructType): StructType = {
    val idxFormId = schema.fieldIndex($(idCol))
    val form_id_col  = schema.fields(idxFormId)
    val formIdType = form_id_col.dataType
    formIdType match {
      // TODO : Maybe we should add and IntegerType as well
      case DoubleType =>
        val idxProperties = schema.fieldIndex($(XCols))
        val xCol = schema.fields(idxProperties)
        val xColType = xCol.dataType
        val arrayType = ArrayType(DoubleType)
        xColType match {
          case `arrayType` =>
            if ($(YHatCols).size != 3) throw new Exception("The size of the output data frame is fixed to 3 , please make sure that the number of columns provide is 3")
            val newSchema = StructType(Nil)
              .add(StructField("_0", dataType = DoubleType, nullable = true))
              .add(StructField("_1", dataType = DoubleType, nullable = true))
              .add(StructField("_2", dataType = DoubleType, nullable = true))
            newSchema.add(StructField($(YHatCols), dataType = DoubleType, nullable = true))

          case _ => throw new Exception(s"Input type for form_id  ${xCol.dataType.toString} , it should be ArrayType(DoubleType)")
        }
      case _ => throw new Exception(s"Input type for form_id  ${form_id_col.dataType.toString} , it should be DoubleType")
    }

  }

  //Expects comma separated name:value pairs, e.g. a:1,b:2
  def setHpKernel(value: String): this.type = {
    log.warn(s"Setting the ${hpKernel.doc} param to $hpKernel")
    // A pair without ':' throws an index error, and a non-numeric value throws
    // NumberFormatException. For a repeated name, toMap keeps the last value.
    val actHpValues = value.split(",").map(dupla => {
      val values = dupla.split(":")
      (values(0), values(1).toDouble)
    }).toMap
    set(hpKernel, actHpValues)
  }
  def setThreshold(value: Double): this.type = {
    log.warn(s"Setting the ${threshold.doc} param to $threshold")
    set(threshold, value)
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
  def setKernelFunction(value : (Map[String, Double], Array[Double], Array[Double], Double) => Double): this.type = {
    log.warn(s"Setting the ${kernelFunction.doc}")
    set(kernelFunction , value)

  }
  def kernelize(data: Dataset[_], f: (((Map[String, Double], Array[Double], Array[Double], Double) => Double))): DataFrame = {
    val set1 = data.withColumnRenamed($(idCol), "_0").withColumnRenamed($(XCols), "set1_data")
    val set2 = data.withColumnRenamed($(idCol), "_1").withColumnRenamed($(XCols), "set2_data")

    // Every row is paired with every row, itself included, so n input rows become n² rows.
    val join = set1.crossJoin(set2)

    def kernelUdf(f: ((Map[String, Double], Array[Double], Array[Double], Double) => Double),
                  h: Map[String, Double], t: Double): UserDefinedFunction = udf((a: WrappedArray[Double], b: WrappedArray[Double]) => f(h, a.toArray, b.toArray, t))

    // The UDF receives the set2 features first; for a symmetric kernel such as gaussian the order
    // does not matter.
    join.select(col("*"), kernelUdf(f, $(hpKernel), $(threshold))(join.col("set2_data"), join.col("set1_data")).as("_2")).drop("set2_data" , "set1_data")
  }

  def normalize(data: DataFrame): DataFrame = {
    import data.sqlContext.implicits._
    val n = data.select("_1").distinct().count().toDouble
    val elems = data.groupBy("_1").agg("_2" -> "sum").select("_1" , "sum(_2)")

    val total = elems.agg("sum(_2)" -> "sum").alias("total").as[Double].collect()(0)
    // Keyed by _1 id, yet the UDF also looks up _0 ids; this works because both join sides hold
    // the same ids, and any other id would throw.
    val columnSum = elems.as[(Double, Double)].collect().sortBy(_._1).toMap

    // Centers each kernel value using the column sums and the overall total
    def normUdf(columnSum: Map[Double, Double], total: Double, n: Double): UserDefinedFunction =
      // Subtracts each id's column sum over n and adds the total over n². Example with two points,
      // self-kernel 1 and cross value a: column sums are 1+a, the total is 2+2a and n is 2, so
      // diagonal entries become (1-a)/2 and off-diagonal ones (a-1)/2.
      udf((y1: Double, y2: Double, x: Double) => x - 1 / n * columnSum(y1) - 1 / n * columnSum(y2) + 1 / n * (1 / n) * total)

    data.select(col("*"), normUdf(columnSum, total, n)(data.col("_0"), data.col("_1"), data.col("_2")).as($(YHatCols)))
  }

  override def transform(dataset: Dataset[_]): DataFrame = {
    normalize(kernelize(dataset, $(kernelFunction)))
  }

}
