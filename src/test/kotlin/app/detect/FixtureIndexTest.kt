/*
 * Tests pytest fixture lookups through FixtureIndex on files in a temp directory: a conftest with
 * a nested test module, and then a site folder holding a plugin named by entry points plus
 * built-in modules. The index reads files through the given function and parses each module into
 * fixtures and requests, which it resolves by scope, nearest first. The tests check resolution,
 * listing, finding requests and moving on to the next fixture that a name shadows.
 */
package app.detect

import com.altatix.projectmodel.python.pytest.FixtureRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** W6: pytest fixture navigation across a conftest and a test module. */
class FixtureIndexTest {
    @TempDir
    lateinit var dir: Path

    /**
     * trimIndent strips the raw string's margin so the Python keeps only its own indentation.
     */
    private fun write(name: String, text: String): Path =
        dir.resolve(name).also { Files.createDirectories(it.parent) }.also { Files.writeString(it, text.trimIndent()) }

    /**
     * A read failure becomes null instead of an exception.
     */
    private val read: (Path) -> String? = { runCatching { Files.readString(it) }.getOrNull() }

    @Test
    fun fixturesResolveCompleteAndFindTheirRequests() {
        val conftest = write(
            "tests/conftest.py",
            """
            import pytest

            @pytest.fixture
            def db():
                return {}

            @pytest.fixture(name="user")
            def make_user(db):
                return db
            """,
        )
        val test = write(
            "tests/unit/test_users.py",
            """
            import pytest

            @pytest.fixture
            def db(db):
                return db

            @pytest.mark.usefixtures("user")
            class TestUsers:
                def test_name(self, user, db):
                    assert user
            """,
        )
        val index = FixtureIndex(dir, read)
        val module = index.getModule(test)
        fun where(request: FixtureRequest) = index.resolveFixture(test, request)?.let { "${it.function}@${it.file.fileName}" }
        // The fixture `db` requesting `db` gets the conftest's; the test's `db` gets the module's own.
        assertEquals(
            listOf("db db@conftest.py", "user make_user@conftest.py", "user make_user@conftest.py", "db db@test_users.py"),
            module.requests.map { "${it.name} ${where(it)}" },
        )
        // At TestUsers the module's db hides the conftest's db, and user is listed under its name=
        // argument, not under the function name make_user.
        assertEquals(listOf("db test_users.py", "user conftest.py"), index.listFixtures(test, "TestUsers").map { "${it.name} ${it.file.fileName}" })
        val user = index.getModule(conftest).fixtures.single { it.name == "user" }
        val text = Files.readString(test)
        // findRequests finds both the string in usefixtures and the test parameter, in file order.
        assertEquals(listOf(text.indexOf("user\")"), text.indexOf("user, db")), index.findRequests(user, listOf(conftest, test)).map { it.second.start })
        // module.at maps an offset inside the parameter list to the request at that spot.
        assertEquals("user", (module.at(text.indexOf("user, db")) as FixtureRequest).name)
        // The parameter under the offset is left out, so the names already taken are self and db.
        assertEquals(setOf("self", "db"), PytestFixtureScanner.findFixtureSlot(text, text.indexOf("user, db"))?.taken)
        // Starting from the module's own db, the next fixture named db is the conftest's, which
        // the module's db overrides.
        assertEquals(conftest, index.findNextFixture(test, "db", null, module.fixtures.single())?.file)
    }

    @Test
    fun pluginsFromEntryPointsAndBuiltinsResolveLast() {
        val site = dir.resolve("site")
        // The pytest11 entry point names demo_plugin.fixtures, which holds client.
        write("site/demo-1.0.dist-info/entry_points.txt", "[pytest11]\ndemo = demo_plugin.fixtures:plugin\n")
        write("site/demo_plugin/fixtures.py", "import pytest\n\n@pytest.fixture\ndef client():\n    pass\n")
        // Both tmp_path and helper are defined in the same _pytest module.
        write("site/_pytest/tmpdir.py", "import pytest\n\n@pytest.fixture\ndef tmp_path():\n    pass\n\n@pytest.fixture\ndef helper():\n    pass\n")
        val test = write("tests/test_x.py", "def test_a(client, tmp_path, helper):\n    pass\n")
        // The site folder is given as an extra root for plugins and built-ins.
        val index = FixtureIndex(dir.resolve("tests"), read, listOf(site))
        // client resolves through the entry point and tmp_path through the built-in module, while
        // helper from that same file stays unresolved.
        assertEquals(
            listOf("client fixtures.py", "tmp_path tmpdir.py", "helper null"),
            index.getModule(test).requests.map { "${it.name} ${index.resolveFixture(test, it)?.file?.fileName}" },
        )
    }
}
