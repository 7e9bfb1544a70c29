#!/bin/sh
# Starts LCM2DatabaseUpgrade with its arguments and standard input. The install folder is DS_HOME,
# else the stand-in install in stubs/install. Builds the program first when it is not built yet.
here=$(cd "$(dirname "$0")" && pwd)
[ -d "$here/target/lib" ] || mvn -B -q -f "$here/pom.xml" package -DskipTests || exit 1
exec java -cp "$here/target/classes:$here/target/lib/*" \
    -Dcom.xerox.docushare.install="${DS_HOME:-$here/stubs/install}" \
    -Djava.security.policy="$here/dsLCM2dbupgrade.policy" \
    LCM2DatabaseUpgrade "$@"
