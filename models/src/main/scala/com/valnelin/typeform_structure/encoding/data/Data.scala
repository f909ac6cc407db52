/*
 * Reads one DataFrame over JDBC, but only when the config is a RedshiftDataConfig that has both a
 * credentials file and a query. The file's redshift block supplies the url, user and password, and
 * the query is passed through as given. Any exception raised while reading the file or loading is
 * logged at error level and becomes None. Every other config, including an incomplete Redshift
 * one, is also logged and gives None.
 */
package com.valnelin.typeform_structure.encoding.data

import java.io.File

import com.typesafe.config.{Config, ConfigFactory}
import com.valnelin.typeform_structure.encoding.configfactory.{DataConfig, RedshiftDataConfig}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.util.{Failure, Success, Try}

/**
 * Reads one DataFrame from the source the config describes; None (logged) when it can't.
 */
case class Data(sqlContext: SparkSession, settings: Config, config: DataConfig) {

  /**
   * Being transient and lazy, the logger is not serialized with the case class; it is built again
   * on first use after deserialization.
   */
  @transient lazy val logData: Logger = Logger.getLogger(this.getClass.getName)
  logData.setLevel(Level.WARN)

  def get: Option[DataFrame] = config match {
    // Both Options must be defined so that the .get calls below cannot throw; a config missing
    // either one falls through to the last case.
    case redshift: RedshiftDataConfig if redshift.credentialsFile.isDefined && redshift.query.isDefined =>
      Try {
        // getConfig throws when the parsed file has no redshift block, so an unreadable or missing
        // file also ends in the Failure branch.
        val credentials = ConfigFactory.parseFile(new File(redshift.credentialsFile.get)).getConfig("redshift")
        sqlContext.read.format("jdbc").
          option("url", credentials.getString("url")).
          option("user", credentials.getString("user")).
          option("password", credentials.getString("password")).
          option("query", redshift.query.get).
          load()
      } match {
        case Success(dataFrame) => Some(dataFrame)
        case Failure(e) =>
          logData.error(s"Couldn't run the Redshift query : ${e.getMessage}")
          None
      }
    case _ =>
      logData.error(s"No data read : ${config.getClass.getName} needs a credentials file and a query")
      None
  }

}
