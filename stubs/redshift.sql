-- Stand-in for the Redshift tables that models/RedshiftQueries read, loaded by stubs/start.sh
-- into the local PostgreSQL: one row per block of a form, and the forms made from a named template.
-- Tables and sample are only created where they are missing, so other data loaded here stays.
CREATE TABLE IF NOT EXISTS blocks (
  form_id integer NOT NULL,
  position integer NOT NULL,
  block_type varchar(32) NOT NULL,
  required boolean,
  has_description boolean,
  choices integer,
  max_length integer
);

CREATE TABLE IF NOT EXISTS templates (
  form_id integer NOT NULL,
  template_name varchar(64) NOT NULL
);

-- A deterministic sample: 420 forms of 3 to 12 blocks, each built on one of five kinds of form
-- (form_id % 5) so that the forms of a kind resemble each other; the first 40 name their template.
CREATE TEMP TABLE kinds (kind integer, pattern text[], template_name varchar(64));
INSERT INTO kinds VALUES
  (0, ARRAY['opinion_scale', 'long_text', 'email'], 'Net Promoter Score (NPS)'),
  (1, ARRAY['rating', 'multiple_choice', 'rating', 'long_text'], 'Customer Satisfaction Survey'),
  (2, ARRAY['short_text', 'email', 'short_text', 'long_text'], 'Contact Form'),
  (3, ARRAY['multiple_choice', 'multiple_choice', 'short_text'], 'Trivia Quiz'),
  (4, ARRAY['short_text', 'email', 'multiple_choice', 'multiple_choice', 'rating'], 'Event Registration Form');

INSERT INTO blocks
SELECT form_id, position, block_type,
       (form_id + position) % 4 <> 0,
       CASE WHEN position % 5 = 0 THEN NULL ELSE (form_id * position) % 3 = 0 END,
       CASE block_type WHEN 'multiple_choice' THEN 2 + (form_id + position) % 4
                       WHEN 'rating' THEN 5 WHEN 'opinion_scale' THEN 10 END,
       CASE block_type WHEN 'short_text' THEN 50 + 25 * (form_id % 3) WHEN 'long_text' THEN 1000 END
FROM (
  SELECT f.form_id, p.position,
         CASE WHEN (3 * f.form_id + p.position) % 13 = 0 THEN 'short_text'
              ELSE k.pattern[1 + (p.position - 1) % array_length(k.pattern, 1)] END AS block_type
  FROM generate_series(1, 420) AS f(form_id)
  JOIN kinds k ON k.kind = f.form_id % 5
  CROSS JOIN LATERAL generate_series(1, 3 + (7 * f.form_id + f.form_id / 5) % 10) AS p(position)
) AS sample
WHERE NOT EXISTS (SELECT 1 FROM blocks);

INSERT INTO templates
SELECT f.form_id, k.template_name
FROM generate_series(1, 40) AS f(form_id)
JOIN kinds k ON k.kind = f.form_id % 5
WHERE NOT EXISTS (SELECT 1 FROM templates);
