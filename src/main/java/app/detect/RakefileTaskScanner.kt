package app.detect

import com.altatix.projectmodel.ruby.RakeTask

/**
 * Lexical extraction of Rakefile tasks: the Rakefile source is read as a syntax tree and
 * never executed.
 *
 * Recognised definitions:
 *   - `desc "…"` attaches a description to the statement directly after it.
 *   - `task :name` / `multitask`, with a string or symbol name or the `name: prereq`
 *     shorthand.
 *   - `namespace :ns do ... end` prefixes everything defined inside with `ns:`.
 *   - `<Class>.new` for the known task classes, named by the first argument or else by the
 *     class's default task name.
 *   - `require "bundler/gem_tasks"` adds the gem's build/install/release tasks.
 *
 * Definitions inside `begin`, `if`, `unless` and `elsif` bodies are found as well.
 */
internal object RakefileTaskScanner {
    /** The tasks `require "bundler/gem_tasks"` injects into the project's task list. */
    private val GEM_TASKS = listOf(
        "build" to "Builds the gem into pkg/",
        "install" to "Builds and installs the gem",
        "release" to "Tags the version and pushes the gem",
    )

    /** Task names produced by <name>.new(…) */
    private val RAKE_CLASS_TASKS = mapOf(
        "RSpec::Core::RakeTask" to "spec",
        "Rake::TestTask" to "test",
        "RuboCop::RakeTask" to "rubocop",
        "YARD::Rake::YardocTask" to "yard",
    )

    /**
     * Returns the tasks in source order, one per name. Source that fails to parse yields an empty
     * list.
     */
    fun loadTasks(source: String): List<RakeTask> {
        val tree = try {
            SyntaxParser.parse("ruby", source)
        } catch (e: Throwable) {
            return emptyList()
        }
        val reader = RubyNodeReader(tree)
        val tasks = ArrayList<RakeTask>()
        val nodes = tree.root().children().filter { it.isNamed && !it.isMissing }
        collectTasks(reader, tasks, nodes, "")
        val seen = HashSet<String>()
        // `add` is false for a repeated name, so the first definition wins. For example, a later
        // `task :build` keeps the gem task's line and description.
        return tasks.filter { seen.add(it.name) }
    }

    /** Looks for a recognised class receiver for a `.new` call and returns the task name to
     *  use in place of the written task-name argument. */
    private fun taskNameForReceiver(node: SyntaxNode, reader: RubyNodeReader): String? {
        val receiver = node.field("receiver") ?: return null
        // The receiver must match a known class exactly as written, so `::Rake::TestTask` is not
        // recognised.
        val text = reader.textOf(receiver)
        return RAKE_CLASS_TASKS[text]
    }

    /**
     * Walks [nodes] in order, carrying a `desc` description onto the statement that directly
     * follows it.
     */
    private fun collectTasks(
        reader: RubyNodeReader,
        tasks: ArrayList<RakeTask>,
        nodes: List<SyntaxNode>,
        prefix: String,
    ) {
        var desc: String? = null
        for (node in nodes) {
            val args = reader.argumentNodes(node)
            val first = args.firstOrNull()
            when (reader.methodName(node)) {
                // `desc` applies to the statement directly after it
                "desc" -> {
                    desc = first?.let { reader.stringValue(it) }
                    // `continue` skips the reset at the end of the loop, so the description
                    // reaches the next statement. An interpolated `desc` still consumes the slot,
                    // with a `null` description.
                    continue
                }
                // a known task class names the task after its first argument, or else by the
                // class's default task name
                "new" -> {
                    val defaultName = taskNameForReceiver(node, reader)
                    if (defaultName != null) {
                        // Inside `namespace :ci`, `RSpec::Core::RakeTask.new(:unit)` gives
                        // "ci:unit", and with no argument it gives "ci:spec".
                        val arg = first?.let { reader.literalValue(it) } ?: defaultName
                        tasks += RakeTask(prefix + arg, desc, node.lineNumber())
                    }
                }
                // prerequisites are dropped: the name is a single literal or the key of a `name: prereq` shorthand
                "multitask", "task" -> {
                    // `task default: :spec` has a pair as its first argument, so its key gives the
                    // name "default".
                    val name = first?.let { reader.literalValue(it) }
                        ?: first?.takeIf { it.type() == "pair" }?.field("key")?.let { reader.literalValue(it) }
                    if (name != null) tasks += RakeTask(prefix + name, desc, node.lineNumber())
                }
                // bundler/gem_tasks injects the gem_tasks build/install/release tasks
                "require" -> {
                    if (first?.let { reader.stringValue(it) } == "bundler/gem_tasks") {
                        for ((name, gemDesc) in GEM_TASKS) {
                            // Gem tasks ignore both the namespace prefix and any pending `desc`.
                            tasks += RakeTask(name, gemDesc, node.lineNumber())
                        }
                    }
                }
                // namespace :db do … end / namespace "assets" do … end
                "namespace" -> {
                    val name = first?.let { reader.literalValue(it) }
                    if (name != null) {
                        // Prefixes accumulate, so `db` then `migrate` gives "db:migrate:", and the
                        // nested walk starts without a description.
                        collectTasks(reader, tasks, reader.blockStatements(node), "$prefix$name:")
                    }
                }
            }
            // Tasks don't have to be top level: look inside `begin` blocks and the bodies of
            // conditionals as well.
            when (node.type()) {
                "begin" -> collectTasks(reader, tasks, node.children().filter { it.isNamed && !it.isMissing && it.type() != "rescue" }, prefix)
                // the guarded statements sit in `then` and `else` children; an `elsif` is
                // scanned like its own conditional
                "unless", "if", "elsif" -> for (child in node.children()) {
                    when (child.type()) {
                        "else", "then" -> collectTasks(reader, tasks, child.children().filter { it.isNamed && !it.isMissing }, prefix)
                        "elsif" -> collectTasks(reader, tasks, listOf(child), prefix)
                    }
                }
            }
            // Any other statement clears a pending `desc`, so it never attaches beyond the very
            // next statement.
            desc = null
        }
    }
}
