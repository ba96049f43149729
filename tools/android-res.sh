#!/bin/sh
# Android build steps Maven lacks (run by exec-maven-plugin in generate-sources).
# Input: target/aar/{main,test}/*.aar copied there by maven-dependency-plugin.
set -eu
export LC_ALL=C
T=target
FW=/usr/share/android-framework-res/framework-res.apk   # apt-get install aapt android-framework-res
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }

for a in $T/aar/*/*.aar; do rm -rf "${a%.aar}"; unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' R.txt AndroidManifest.xml -d "${a%.aar}" 2>/dev/null || [ $? = 11 ]; done

# 1. AAR classes -> output dirs (kotlinc/javac/surefire see target/classes and target/test-classes)
for s in main:classes test:test-classes; do
  mkdir -p $T/${s#*:}
  for j in $T/aar/${s%%:*}/*/classes.jar $T/aar/${s%%:*}/*/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/${s#*:}
  done
done

# 2. library resources, adapted to aapt v1: it knows API 29 only (drop android:lStar, API 31)
#    and lacks the <id name=".."/> shorthand of current AARs
rm -rf $T/aar-res && mkdir -p $T/aar-res
RES=""; PKGS=""
for d in $T/aar/*/*/; do
  [ -d "$d/res" ] || continue
  n=$(basename $d); cp -r "$d/res" $T/aar-res/$n
  find $T/aar-res/$n -path '*/values*/*.xml' | xargs -r sed -i -e '/android:lStar/d' -e 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g'
  RES="$RES -S $T/aar-res/$n"
  [ -s "$d/R.txt" ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done

# 3. resource APK for Robolectric + R classes for every library package (same ids as the APK)
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $FW -S src/main/res $RES \
  --extra-packages "${PKGS#:}" -J $T/generated-sources/r -F $T/resources.ap_

# 4. the app keeps its hand-written R.java: fail if aapt's ids (pinned by res/values/public.xml) differ from it
#    for the resources that exist (R.java declares more than the app ships)
ids() { tr '{};' '\n\n\n' < "$1" | awk '
  function num(s, n, i) { if (s !~ /^0x/) return s + 0; s = tolower(substr(s, 3)); n = 0
    for (i = 1; i <= length(s); i++) n = n * 16 + index("0123456789abcdef", substr(s, i, 1)) - 1; return n }
  /static final class/ { for (i = 1; i < NF; i++) if ($i == "class") t = $(i + 1) }
  /static (final )?int [A-Za-z0-9_]+ *=/ { sub(/.*static (final )?int /, ""); split($0, a, "="); gsub(/ /, "", a[1]); gsub(/ /, "", a[2])
    printf "%s.%s=%d\n", t, a[1], num(a[2]) }' | sort -t= -k1,1; }
GEN=$T/generated-sources/r/top/pmh13/mctier/R.java
ids $GEN > $T/R.ids
BAD=$(ids src/main/java/top/pmh13/mctier/R.java | join -t= - $T/R.ids | awk -F= '$2 != $3')
[ -z "$BAD" ] || { echo "R.java ids differ from aapt (add them to res/values/public.xml):" $BAD >&2; exit 1; }
rm $GEN
