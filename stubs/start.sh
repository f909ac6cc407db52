#!/usr/bin/env bash
# Runs RunModels on this machine against its stand-ins: installs what is missing, starts PostgreSQL
# (for Redshift) and s3rver (for S3) unless they already run, fills the stand-in tables where they
# are missing, uploads the settings to the bucket, then starts RunModels in the models module.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$stubs")

# aws (the machine's aws CLI 1.x), s3cmd and Spark's S3A all reach s3rver with its one key pair.
export AWS_ENDPOINT_URL=http://127.0.0.1:4568 AWS_ACCESS_KEY_ID=S3RVER AWS_SECRET_ACCESS_KEY=S3RVER AWS_DEFAULT_REGION=us-east-1
export S3CMD_CONFIG="$stubs/s3cmd.cfg"

missing=()
command -v s3cmd >/dev/null || missing+=(s3cmd)
command -v hostname >/dev/null || missing+=(hostname)
command -v pg_ctlcluster >/dev/null || missing+=(postgresql)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi
[ -d "$stubs/node_modules/s3rver" ] || (cd "$stubs" && npm ci --no-audit --no-fund)

# Redshift: a role and database for the stand-in, then the tables and sample where missing
pg_lsclusters -h | grep -q online || pg_ctlcluster 15 main start
as_postgres() { runuser -u postgres -- "$@"; }
as_postgres psql -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'analytics'" | grep -q 1 ||
  as_postgres psql -qc "CREATE ROLE analytics LOGIN PASSWORD 'analytics'"
as_postgres psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'analytics'" | grep -q 1 ||
  as_postgres createdb -O analytics analytics
PGPASSWORD=analytics psql -h 127.0.0.1 -U analytics -d analytics -q -v ON_ERROR_STOP=1 -f "$stubs/redshift.sql"

# S3: the bucket lives in stubs/s3-data
if ! (exec 3<>/dev/tcp/127.0.0.1/4568) 2>/dev/null; then
  mkdir -p "$stubs/s3-data"
  nohup node --openssl-legacy-provider "$stubs/node_modules/s3rver/bin/s3rver.js" -d "$stubs/s3-data" \
    -a 127.0.0.1 -p 4568 --configure-bucket analytics-bucket.example --allow-mismatched-signatures \
    > "$stubs/s3rver.log" 2>&1 &
  for _ in $(seq 30); do (exec 3<>/dev/tcp/127.0.0.1/4568) 2>/dev/null && break; sleep 1; done
fi
aws s3 cp --quiet "$root/models/configs/model.conf" s3://analytics-bucket.example/configs/model.conf
aws s3 cp --quiet "$stubs/redshiftCredentials.txt" s3://analytics-bucket.example/configs/redshiftCredentials.txt

# Spark: a local master, and S3A pointed at s3rver
flags="-Dspark.master=local[2] -Dspark.hadoop.fs.s3a.endpoint=$AWS_ENDPOINT_URL"
flags+=" -Dspark.hadoop.fs.s3a.path.style.access=true -Dspark.hadoop.fs.s3a.signing-algorithm=S3SignerType"
flags+=" -Dspark.hadoop.fs.s3a.directory.marker.retention=keep -Dspark.hadoop.fs.s3a.multiobjectdelete.enable=false"
flags+=" -Dspark.hadoop.fs.s3n.impl=org.apache.hadoop.fs.s3a.S3AFileSystem"
cd "$root"
mvn -B -q -pl models compile exec:exec -Dstart.flags="$flags"
