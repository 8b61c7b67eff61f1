#!/usr/bin/env bash
# Builds the bundled tree-sitter grammars into <outdir>/libgrammars.so.
# Usage: bash build/grammars.sh <outdir>   (run from anywhere; cache in target/grammar-src)
set -euo pipefail

script="$(cd "$(dirname "$0")" && pwd)/$(basename "$0")"
root="$(cd "$(dirname "$script")/.." && pwd)"
out="$(mkdir -p "${1:?usage: grammars.sh <outdir>}" && cd "$1" && pwd)"
lib="$out/libgrammars.so"
[[ -f "$lib" && "$lib" -nt "$script" ]] && { echo "grammars: $lib is up to date"; exit 0; }

# npm spec | folder inside the package that holds src/
grammars=(
  "@tree-sitter-grammars/tree-sitter-toml@0.7.0|."
  "@tree-sitter-grammars/tree-sitter-xml@0.7.0|xml"
  "@tree-sitter-grammars/tree-sitter-lua@0.4.1|."
  "tree-sitter-make@1.1.1|."
  "tree-sitter-starlark@1.3.0|."
  "tree-sitter-requirements@0.6.1|."
)
symbols=(tree_sitter_toml tree_sitter_xml tree_sitter_lua tree_sitter_make tree_sitter_starlark tree_sitter_requirements)

cache="$root/target/grammar-src"
work="$root/target/grammar-build"
rm -rf "$work" && mkdir -p "$cache" "$work"
objs=()
for entry in "${grammars[@]}"; do
  spec="${entry%%|*}" sub="${entry##*|}"
  tgz="$(echo "${spec#@}" | tr / -)"; tgz="${tgz%@*}-${tgz##*@}.tgz"
  [[ -f "$cache/$tgz" ]] || npm pack --ignore-scripts --silent --pack-destination "$cache" "$spec" >/dev/null
  dir="$work/${tgz%.tgz}"; mkdir -p "$dir"
  tar -xzf "$cache/$tgz" -C "$dir" --strip-components=1   # keeps common/ next to xml/
  src="$dir/$sub/src"
  for c in parser scanner; do
    [[ $c == scanner && ! -f "$src/scanner.c" ]] && continue
    gcc -c -O2 -fPIC -std=c11 -I"$src" "$src/$c.c" -o "$dir/$c.o"
    objs+=("$dir/$c.o")
  done
done
gcc -shared -o "$lib.tmp" "${objs[@]}"
exported="$(nm -D --defined-only "$lib.tmp")"
for s in "${symbols[@]}"; do
  grep -qw "T $s" <<<"$exported" || { echo "grammars: missing symbol $s" >&2; exit 1; }
done
mv "$lib.tmp" "$lib"
echo "grammars: built $lib"
