/*
 * Holds a record of three string maps and helpers that choose an elbow index from scored values
 * and delete S3 paths through shell commands; the helpers share only the logger.
 */
package com.valnelin.typeform_structure.models.utils

import org.apache.log4j.{Level, Logger}
import scala.sys.process._
import scala.util.{Failure, Success, Try}
import scala.collection.mutable.{Map => MMap}


case class Stats ( info : MMap[String, String] = MMap() ,
                   hyperparameters : MMap[String,String] = MMap(),
                   runs : MMap[String, String] = MMap()) {


  /**
   * Each entry renders as " ----- " then key and value with no separator, ending in "&", and ";"
   * separates sections, so key "a" with value "1" gives " ----- a1&".
   */
  override def toString: String = {
   var s=""

    info.foreach(elem => {s = s + " ----- " + elem._1  + elem._2 + "&" })
    s= s + ";"

    hyperparameters.foreach(elem => {s = s + " ----- " + elem._1  + elem._2 + "&" })
    s= s + ";"

    runs.foreach(elem => {s = s + " ----- " + elem._1  + elem._2 + "&" })

   s
  }
}


object utils {

   @transient lazy val logUtils: Logger = org.apache.log4j.Logger.getLogger(this.getClass.getName)
   // Because the level is fixed at WARN, this logger drops info and debug calls.
   logUtils.setLevel(Level.WARN)

  // Walks consecutive triples and keeps the index whose score from f is highest
  // while its value stays above minExplainVariace.
  def detectingElbo(f: (Double, Double, Double)=> Double )(minExplainVariace : Double) (a : List[(Int, Double)]) : Int ={

     // A two-element list gives no triples, so the result is 0; an empty or one-element list
     // throws on tail.
     val setOfvalues = a.zip(a.tail).zip(a.tail.tail)

     // foldRight starts from the last triple, so on equal scores the later index wins, and a score
     // must exceed Double.MinPositiveValue to count.
     val result = setOfvalues.foldRight((0,Double.MinPositiveValue)){ (act,run)=>{
        val t = f(act._1._1._2 ,act._1._2._2, act._2._2 )
        if ( t > run._2 && act._1._2._2 > minExplainVariace)  {
         ( act._1._2._1 , f(act._1._1._2 ,act._1._2._2, act._2._2 ) )
        }
        else run
     }}

     result._1

  }

  def deleteFile(filePath : String): Unit = {

   var delete = "aws s3 rm s3://" + filePath + "_$folder$ "+ " --quiet"
   // !! throws on a non-zero exit, which Try turns into a logged error, so all four commands run
   // whatever the earlier ones do.
   Try(delete.!!) match {
    case Success(res) => logUtils.warn(getClass.getName + " : " + "Succesfully deleted aws s3 "+ filePath +" ")
    case Failure(e) =>logUtils.error(getClass.getName + " : " + e.getMessage)
   }

   delete = "aws s3 rm s3://" + filePath + " --recursive --quiet"
   Try(delete.!!) match {
    case Success(res) => logUtils.warn(getClass.getName + " : " + "Succesfully deleted aws s3 "+ filePath +" ")
    case Failure(e) =>logUtils.error(getClass.getName + " : " + e.getMessage)
   }

   delete = "s3cmd  del  s3://" + filePath + "_$folder$  " + " --quiet"
   Try(delete.!!) match {
    case Success(res) => logUtils.warn(getClass.getName + " : " + "Succesfully deleted aws s3 "+ filePath +" ")
    case Failure(e) =>logUtils.error(getClass.getName + " : " + e.getMessage)
   }

   delete = "s3cmd  del  --recursive s3://" + filePath +  "  " + " --quiet"
   Try(delete.!!) match {
    case Success(res) => logUtils.warn(getClass.getName + " : " + "Succesfully deleted aws s3 filePath ")
    case Failure(e) =>logUtils.error(getClass.getName + " : " + e.getMessage)
   }

 }

}
