#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:
#   aar-prep.sh <basedir> <build dir> <android-all jar> [extra R packages a:b]
# Input: <build dir>/aar/aars.txt = every AAR path, in Maven's dependency order
#        (written by dependency:build-classpath in initialize).
# Does:  unpacks each AAR, copies its classes.jar (+ libs/*.jar) contents into target/classes
#        so kotlinc, javac and surefire see them; merges app + library res with aapt into
#        R.java (app package + every library package that has resources) and a binary
#        resources apk; writes Robolectric's com/android/tools/test_config.properties (Robolectric 4.18.1
#        reads android_merged_manifest, android_resource_apk, android_custom_package).
set -euo pipefail
BASE=$1; T=$2; ANDROID_ALL=$3; OWN_R=${4:-}   # OWN_R: more packages (a:b) that get a copy of R
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
W=$T/aar; X=$W/unpacked; CLS=$T/classes; GEN=$T/generated-sources/r
CFG=$W/test-config/com/android/tools
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res; ASSETS=$BASE/src/main/assets
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
mkdir -p "$X" "$CLS" "$GEN" "$CFG"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

stamp=$W/.stamp
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$*" ] && [ -f "$W/resources.ap_" ] && [ -d "$CLS/androidx" ] \
   && [ -z "$(find "$W/aars.txt" "$MANIFEST" "$RES" "$ASSETS" "$0" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0   # nothing changed since last run
fi

# aapt (Android 10) predates some things that AGP/aapt2 put in AARs; rewrite them once per
# unpacked AAR: <id name=x/> -> <item type="id" name=x/>, <macro> (material >= 1.6) inlined
# at its @macro/ uses, and duplicate <attr/> refs inside one declare-styleable dropped, format= dropped
# from android: attrs (aapt reads that as a redefinition), forward @id/ made @+id/, and
# <dimen>N%</dimen> written as <item type="dimen">.
fix_res() {
  perl -e '
    my $dir = shift; my %mac; my @files = glob("$dir/*/*.xml");
    for my $f (grep { m{/values[^/]*/[^/]+\.xml$} } @files) {
      open my $h, "<", $f or die; local $/; my $s = <$h>; close $h;
      while ($s =~ m{<macro name="([^"]+)">([^<]*)</macro>}g) { $mac{$1} = $2 }
    }
    for my $f (@files) {
      open my $h, "<", $f or die; local $/; my $s = <$h>; close $h; my $o = $s;
      $s =~ s{\s*<macro name="[^"]+">[^<]*</macro>}{}g;
      $s =~ s{<attr (?:format="[^"]*" )?name="(android:[^"]+)"(?: format="[^"]*")?\s*/>}{<attr name="$1"/>}g;
      $s =~ s{="\@id/}{="\@+id/}g unless $f =~ m{/values};
      $s =~ s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item name="$1" type="dimen">$2</item>}g;
      $s =~ s{<id name="([^"]+)"\s*(?:/>|></id>)}{<item type="id" name="$1"/>}g;
      for (1..5) { $s =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $mac{$1} ? $mac{$1} : "\@macro/$1"}ge }
      $s =~ s{(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)}{
        my ($a, $b, $c) = ($1, $2, $3); my %seen;
        $b =~ s{\s*<attr name="([^"]+)"\s*/>}{ $seen{$1}++ ? "" : $& }ge; "$a$b$c" }gse;
      if ($s ne $o) { open my $w, ">", $f or die; print $w $s; close $w }
    }' "$1"
}

res=(); pkgs=()
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  g=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")
  d=$X/$g.$(basename "$aar" .aar)
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -d "$d/res" ] && fix_res "$d/res"
    touch "$d/.done"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$CLS"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
  fi
done < <(tr ':' '\n' < "$W/aars.txt")
rm -rf "$CLS/META-INF/MANIFEST.MF" "$CLS/module-info.class" "$CLS/META-INF/versions"

# aapt's framework-res.apk is API 29. Newer AARs use a few API 31+ framework resources
# (android:attr/lStar in core >= 1.7, @android:color/system_* in material's -v31 dirs).
# Compile a tiny extra "android" package (-x: package id 0x01) declaring them with their
# real ids, read from android-all's android.R, and pass it as a second -I.
EXT=$W/android-ext
if [ ! -f "$EXT/ext.apk" ] || [ "$ANDROID_ALL" -nt "$EXT/ext.apk" ]; then
  rm -rf "$EXT"; mkdir -p "$EXT/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$EXT/AndroidManifest.xml"
  { echo '<resources>'
    javap -constants -cp "$ANDROID_ALL" 'android.R$attr' 'android.R$color' | perl -ne '
      $t = $1 if /class android\.R\$(\w+)/;
      next unless /static final int (\w+) = (-?\d+);/; my ($n, $v) = ($1, $2);
      if ($t eq "attr" && $n =~ /^(lStar)$/) {
        printf "<attr name=\"%s\" format=\"float\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $n, $n, $v }
      if ($t eq "color" && $n =~ /^system_/) {
        printf "<color name=\"%s\">#ff000000</color><public type=\"color\" name=\"%s\" id=\"0x%08x\"/>\n", $n, $n, $v }'
    echo '</resources>'; } > "$EXT/res/values/public.xml"
  aapt package -f -x -M "$EXT/AndroidManifest.xml" -S "$EXT/res" -F "$EXT/ext.apk" > "$EXT/aapt.log" 2>&1 \
    || { cat "$EXT/aapt.log" >&2; exit 1; }
fi

[ -n "$OWN_R" ] && pkgs+=(${OWN_R//:/ })
extra=$(printf '%s\n' "${pkgs[@]}" | awk '!seen[$0]++' | paste -sd: -)
# sf.sf2 (the soundfont the RTP install copies) comes from Debian's timgm6mb-soundfont, not git
SF2=/usr/share/sounds/sf2/TimGM6mb.sf2
[ -f "$SF2" ] && { mkdir -p "$ASSETS"; cp -u "$SF2" "$ASSETS/sf.sf2"; }
# ruffle/ (Ruffle's web player: ruffle.js, its core.ruffle.*.js chunks and .wasm files, which
# RuffleActivity's page loads from ruffle/ruffle.js) comes from npm at a pinned version, not git
RUFFLE=0.6.0; RD=$ASSETS/ruffle
if [ "$(cat "$RD/.version" 2>/dev/null)" != "$RUFFLE" ]; then
  command -v npm >/dev/null || { echo "npm missing: needed to fetch @ruffle-rs/ruffle" >&2; exit 1; }
  tgz=$(cd "$W" && npm pack -q "@ruffle-rs/ruffle@$RUFFLE" | tail -1)
  rm -rf "$RD"; mkdir -p "$RD"
  tar -xzf "$W/$tgz" -C "$RD" --strip-components=1 --wildcards 'package/*.js' 'package/*.wasm' 'package/LICENSE*'
  echo "$RUFFLE" > "$RD/.version"
fi
assets=(); [ -d "$ASSETS" ] && assets=(-A "$ASSETS")
rm -rf "$GEN"; mkdir -p "$GEN"
# app res first: with several -S the first match wins, later dirs are overlays
# (aapt warns about the ext package's id range on every use: harmless, kept out of the way)
if ! aapt package -f -m --auto-add-overlay \
     -M "$MANIFEST" -S "$RES" "${res[@]}" "${assets[@]}" -I "$FW" -I "$EXT/ext.apk" \
     -J "$GEN" --extra-packages "$extra" -F "$W/resources.ap_" > "$W/aapt.log" 2>&1; then
  grep -v -E '^ResourceType W|Package not found for resource #0101' "$W/aapt.log" >&2; exit 1
fi

# aapt writes ~2 MB of javadoc into each of the ~50 R.java files: drop it (119 MB -> a few MB)
find "$GEN" -name R.java -print0 | xargs -0 perl -0pi -e 's{/\*.*?\*/}{}gs; s{\n\s*\n}{\n}g' 

cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$W/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "$*" > "$stamp"
