/*
 * Checks that six block rows encode into three per-form vectors, and that Data.get returns None
 * when the Redshift credentials cannot be read.
 */
package com.valnelin.typeform_structure.encoding

import com.typesafe.config.ConfigFactory
import com.valnelin.typeform_structure.LocalSpark.spark
import com.valnelin.typeform_structure.encoding.configfactory.RedshiftDataConfig
import com.valnelin.typeform_structure.encoding.data.Data
import com.valnelin.typeform_structure.encoding.transformations.EncodingTypeProperties
import org.junit.Assert._
import org.junit.Test

class EncodingTest {

  @Test def encodesBlocksAndPropertiesPerForm(): Unit = {
    import spark.implicits._
    // Form 1 gives short_text count 2 with required 1 + 1 and max_length 3 + 0 (from the null),
    // then rating 1, 0, 5. Form 2 gives only rating 1, 1, 10, because its unknown block adds
    // nothing. Form 3 has only an unknown block, so it stays all zeros but still gets a row.
    val blocks = Seq[(Int, String, Option[Boolean], Option[Int])](
      (1, "short_text", Some(true), Some(3)),
      (1, "short_text", Some(true), None),
      (1, "rating", Some(false), Some(5)),
      (2, "rating", Some(true), Some(10)),
      (2, "unknown", Some(true), Some(7)),
      (3, "unknown", Some(false), Some(1))
    ).toDF("form_id", "block_type", "required", "max_length")

    // No dictionary paths are set, so both dictionary writes only log a warning. A dataSplit of
    // 1.0 makes every form's flag 1.
    val encoded = new EncodingTypeProperties().
      setTypesOfBlock(Map("short_text" -> 0, "rating" -> 1)).
      setIdCol("form_id").
      setXBlockTypesColumn("block_type").
      setXCols((blocks.columns.length, "required")).
      setYHatCols("encoding").
      setDataSplit(1.0).
      transform(blocks)

    val rows = encoded.select("form_id", "encoding", "dataSplit").as[(Int, Seq[Double], Int)].collect().sortBy(_._1)
    assertEquals(Seq(
      (1, Seq(2.0, 2.0, 3.0, 1.0, 0.0, 5.0), 1),
      (2, Seq(0.0, 0.0, 0.0, 1.0, 1.0, 10.0), 1),
      (3, Seq(0.0, 0.0, 0.0, 0.0, 0.0, 0.0), 1)
    ), rows.toSeq)
  }

  /**
   * No redshift block can be read from a path that does not exist, so the Try fails and get logs
   * the error and returns None.
   */
  @Test def dataIsNoneWhenTheQueryCannotRun(): Unit = {
    val config = new RedshiftDataConfig
    config.credentialsFile = Some("/nonexistent/redshiftCredentials.txt")
    config.query = Some("SELECT 1")
    assertEquals(None, Data(spark, ConfigFactory.empty(), config).get)
  }
}
