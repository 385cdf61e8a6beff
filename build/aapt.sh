#!/usr/bin/env bash
# Builds the resource table target/smartmusik.ap_ with aapt, then checks that every constant of
# aapt's R.java stands in the committed R.java with the same value.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-r
rm -rf "$gen" && mkdir -p "$gen" src/main/assets
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/smartmusik.ap_ -J "$gen" -m

# One line a constant: class.name=value
constants() {
  awk '/static final class/ { cls = $5 }
       /static final int / { sub(/;.*/, ""); split($5, kv, "="); print cls "." kv[1] "=" kv[2] }' "$1" | sort
}
r="$gen/com/garsalia/smartmusik/R.java"
[ -f "$r" ] || { echo "aapt wrote no R.java" >&2; exit 1; }
missing=$(comm -23 <(constants "$r") \
                   <(constants src/main/java/com/garsalia/smartmusik/R.java))
if [ -n "$missing" ]; then
  echo "aapt's R differs from the committed R.java:" >&2
  echo "$missing" >&2
  exit 1
fi
