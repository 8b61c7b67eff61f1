package com.altatix.projectmodel.go

import app.detect.SyntaxNode
import app.detect.SyntaxParser
import app.detect.SyntaxTree

/**
 * Go struct memory layouts for one source file.
 *
 * Parses the file into a [SyntaxTree] and computes, per struct, the padded
 * in-memory size, alignment, and the size the struct would have with its
 * fields reordered, under the gc compiler's rules:
 *  - a field is placed at the next offset aligned to its alignment;
 *  - the struct's alignment is the max of its fields' alignments, and its
 *    size is padded up to that alignment (trailing padding included).
 *
 * Alignments follow gc: a slice aligns like its data pointer,
 * string/interface are two words, a slice is three, and a fixed array
 * aligns like its element. Unknown types make the whole struct
 * unresolvable, and [layoutStructs] leaves it out. A small built-in table
 * covers common stdlib types (e.g. `sync.Mutex`) so realistic structs
 * don't bail out on them.
 */
internal object GoStructLayout {

  /**
   * Lays out every struct declared in [content].
   * [pointerSize] is the target's pointer size in bytes (see [archPointerSize]).
   */
  fun layoutStructs(
    content: String,
    pointerSize: Int,
  ): List<GoStructLayoutInfo> {
    // Cheap textual pre-filter: most Go files declare no struct.
    if (!content.contains("struct")) return emptyList()
    // A parse failure is treated as a file with no structs.
    val tree = runCatching { SyntaxParser.parse("go", content) }.getOrNull()
      ?: return emptyList()

    val known = mutableMapOf<String, TypeMetrics>()
    val declared = ArrayList<Triple<String, Int, SyntaxNode>>()
    for (typeDecl in tree.root.children.filter { it.type == "type_declaration" }) {
      for (spec in typeDecl.children.filter { it.type == "type_spec" }) {
        val name = spec.child("name")
          ?.let { tree.text(it)?.trim() } ?: continue
        val typeNode = spec.child("type") ?: continue
        // Named non-struct types are never added to known, so fields that use them stay
        // unresolvable.
        if (typeNode.type == "struct_type") declared.add(Triple(name, spec.line, typeNode))
      }
    }

    // One pass per struct (at least two), so a struct that uses one declared after it, itself
    // using a later one, still resolves; only the last pass's results are returned.
    val results = ArrayList<GoStructLayoutInfo>()
    val passes = maxOf(2, declared.size)
    // The passes share one known map, so each records metrics for structs that resolve. Only the
    // last pass fills results, so each struct appears once.
    repeat(passes) { pass ->
      results.clear()
      for ((name, line, typeNode) in declared) {
        val info = layoutStruct(name, line, typeNode, tree, pointerSize, known) ?: continue
        // Recorded on every pass. Later passes rewrite the same values for structs that already
        // resolved.
        known[name] = TypeMetrics(info.sizeBytes, info.alignBytes)
        if (pass == passes - 1) results.add(info)
      }
    }
    return results
  }

  /** Pointer size in bytes for a GOARCH; 4 on the 32-bit targets. */
  fun archPointerSize(arch: String): Int = when (arch.lowercase()) {
    "mipsle", "386", "arm", "mips" -> 4
    else -> 8
  }

  /** Size and alignment of a type, in bytes. */
  private data class TypeMetrics(val size: Int, val align: Int)

  /**
   * Lays out one struct; null when it has no fields or any field type can't
   * be resolved to a size and alignment.
   */
  private fun layoutStruct(
    name: String,
    line: Int,
    type: SyntaxNode,
    tree: SyntaxTree,
    pointerSize: Int,
    known: Map<String, TypeMetrics>,
  ): GoStructLayoutInfo? {
    val structBody = type.children.firstOrNull { it.type == "field_declaration_list" }
      ?: return null

    val fields = ArrayList<Triple<String, String, TypeMetrics>>()
    for (fieldDecl in structBody.children.filter { it.type == "field_declaration" }) {
      val typeNode = fieldDecl.child("type") ?: continue
      // One unresolvable field type rejects the whole struct, so it is left out and not given a
      // partial layout.
      // An embedded `*T` keeps its `*` outside the type node: it is a pointer, not a T.
      val pointer = fieldDecl.allChildren.any { it.type == "*" }
      val member = (if (pointer) TypeMetrics(pointerSize, pointerSize)
        else memberType(typeNode, tree, pointerSize, known)) ?: return null
      val rendered = (if (pointer) "*" else "") + tree.text(typeNode).trim()
      val names = fieldDecl.children
        .filter { it.type == "field_identifier" }
        .map { tree.text(it).trim() }
      // Embedded field: named after the type's trailing segment, a leading
      // pointer marker stripped (`*Node` → `Node`).
      if (names.isEmpty()) {
        // For `*pkg.Node`, taking the text after the last dot leaves `Node`. For `*Node`, removing
        // the prefix gives `Node`.
        fields.add(Triple(rendered.substringAfterLast('.').removePrefix("*"), rendered, member))
        continue
      }
      for (fieldName in names) fields.add(Triple(fieldName, rendered, member))
    }
    /**
     * An empty struct yields null, so it is omitted and fields of its type can't resolve.
     */
    if (fields.isEmpty()) return null

    var offset = 0
    var alignBytes = 1
    val layout = ArrayList<GoFieldLayout>()
    for ((fieldName, rendered, member) in fields) {
      // Zero alignment is treated as 1, so the max stays at least 1 and `alignOffset` does
      // nothing.
      val fieldAlign = member.align.coerceAtLeast(1)
      alignBytes = maxOf(alignBytes, fieldAlign)
      // An offset of 1 with alignment 8 becomes 8, which records 7 bytes of padding before the
      // field.
      val fieldOffset = offset.alignOffset(fieldAlign)
      layout.add(
        GoFieldLayout(
          name = fieldName,
          type = rendered,
          size = member.size,
          align = fieldAlign,
          offset = fieldOffset,
          paddingBefore = fieldOffset - offset,
        ),
      )
      offset = fieldOffset + member.size
    }
    /**
     * Trailing padding to the struct's alignment. For bool, int64, bool with 8-byte pointers, the
     * end offset is 17 and the size is 24.
     */
    val size = offset.alignOffset(alignBytes)

    // Reordered layout: alignment descending, size descending within an
    // alignment tier, declaration order breaking remaining ties.
    val sortedOrder = fields.withIndex()
      .sortedWith(
        compareByDescending<IndexedValue<Triple<String, String, TypeMetrics>>> { it.value.third.align }
          .thenByDescending { it.value.third.size }
          .thenBy { it.index },
      )
      .map { it.value }
    var sortedOffset = 0
    for ((_, _, member) in sortedOrder) {
      sortedOffset = sortedOffset.alignOffset(member.align.coerceAtLeast(1)) + member.size
    }
    /**
     * Max alignment doesn't depend on field order, so it is reused here. The example above
     * reordered is int64, bool, bool: end offset 10, size 16.
     */
    val sortedSize = sortedOffset.alignOffset(alignBytes)

    /**
     * The padding figure is the bytes saved by reordering, clamped so it never goes negative.
     */
    return GoStructLayoutInfo(
      name = name,
      line = line,
      sizeBytes = size,
      alignBytes = alignBytes,
      optimalSizeBytes = sortedSize,
      wastedBytes = (size - sortedSize).coerceAtLeast(0),
      fields = layout,
      suggestedOrder = sortedOrder.map { it.first },
    )
  }

  /** (size, align) of a field's type node; null when it can't be resolved. */
  private fun memberType(
    node: SyntaxNode,
    tree: SyntaxTree,
    pointerSize: Int,
    known: Map<String, TypeMetrics>,
  ): TypeMetrics? = when (node.type) {
    "pointer_type",
    "channel_type",
    "map_type",
    "function_type",
    -> TypeMetrics(pointerSize, pointerSize)

    "interface_type" -> TypeMetrics(2 * pointerSize, pointerSize)

    "slice_type" -> TypeMetrics(3 * pointerSize, pointerSize)

    "array_type" -> {
      // Only a plain integer literal counts as a length. A named constant or expression yields
      // null, which makes the struct unresolvable.
      val len = node.child("length")
        ?.let { tree.text(it)?.trim() }?.toIntOrNull()
      if (len == null) null
      else node.child("element")
        ?.let { memberType(it, tree, pointerSize, known) }
        ?.let { TypeMetrics(len * it.size, it.align) }
    }

    "type_identifier", "qualified_type" -> lookupMemberType(
      tree.text(node).trim(),
      pointerSize,
      known,
    )

    "struct_type" ->
      layoutStruct("", node.line, node, tree, pointerSize, known)
        ?.let { TypeMetrics(it.sizeBytes, it.alignBytes) }

    else -> null
  }

  /** (size, align) of a named type: a struct already laid out or a known builtin/stdlib type. */
  private fun lookupMemberType(
    name: String,
    pointerSize: Int,
    known: Map<String, TypeMetrics>,
  ): TypeMetrics? {
    // Declared structs are checked before the table, so a struct named like a builtin shadows it.
    known[name]?.let { return it }
    return when (name) {
      "bool", "byte", "int8", "uint8" -> TypeMetrics(1, 1)
      "int16", "uint16" -> TypeMetrics(2, 2)
      "int32", "uint32", "rune", "float32" -> TypeMetrics(4, 4)
      "int64", "uint64", "float64" -> TypeMetrics(8, minOf(8, pointerSize))
      "complex64" -> TypeMetrics(8, 4)
      "complex128" -> TypeMetrics(16, minOf(8, pointerSize))
      "int", "uint", "uintptr" -> TypeMetrics(pointerSize, pointerSize)
      // String, interface values and error are header-shaped: two words.
      "string", "any", "error" -> TypeMetrics(2 * pointerSize, pointerSize)
      "context.Context" -> TypeMetrics(2 * pointerSize, pointerSize)
      "sync.Mutex" -> TypeMetrics(8, 4)
      "sync.RWMutex" -> TypeMetrics(24, 4)
      "sync.WaitGroup" -> TypeMetrics(16, 8)
      "sync.Once" -> TypeMetrics(12, 4)
      "time.Time" -> TypeMetrics(16 + pointerSize, pointerSize)
      "time.Duration" -> TypeMetrics(8, minOf(8, pointerSize))
      else -> null
    }
  }

  /**
   * Rounds up to the next multiple, for example 13 with alignment 8 becomes 16.
   */
  private fun Int.alignOffset(align: Int): Int {
    if (align <= 1) return this
    val remainder = this % align
    return if (remainder == 0) this else this + (align - remainder)
  }
}
