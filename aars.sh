#!/bin/bash
# Gradle-made POMs name many Android libraries (AARs) as plain jars, which Maven then can't find.
# Fetch each such AAR and link it in the local repository under the jar's name, so that Maven
# resolves it; android.sh (run by the build) takes the classes and resources out of every AAR.
# Run from the project root before mvn; extra arguments go to mvn (e.g. -Dmaven.repo.local=...).
set -e
missing=$(mvn -B "$@" dependency:resolve 2>&1 | grep ERROR | sed 's/for project [^ ]*//' |
  grep -oE '[^ ,:]+:[^ ,:]+:jar:[^ ,:]+' | sort -u)
[ -z "$missing" ] && exit 0
mkdir -p target/aarfetch
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  for m in $missing; do IFS=: read g a t v <<< "$m"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done; echo '</dependencies></project>'; } > target/aarfetch/pom.xml
mvn -B -q "$@" -f target/aarfetch/pom.xml dependency:list -DoutputAbsoluteArtifactFilename=true -DoutputFile=list.txt
for f in $(grep -oE '/[^ ]+\.aar' target/aarfetch/list.txt); do ln -sf "$(basename $f)" "${f%.aar}.jar"; done
