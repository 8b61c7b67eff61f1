/*
 * Writes a small Django project (a site folder with settings, two URL confs, views, a model, a
 * management command and templates) into a temporary directory, then checks what DjangoSiteFinder,
 * UrlConfResolver, DjangoTemplateIndex and PythonPages derive from it. Every test but the last
 * calls write() first; the code under test gets the project as the list of relative paths in files
 * plus the read function, which maps a path to its text. The last test builds its site from an
 * in-memory map instead of the disk.
 */
package app.detect

import com.altatix.projectmodel.python.page.PythonPages
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** W2-W5: a Django project's sites, URL tree, template navigation and pages. */
class DjangoJobsTest {
    /**
     * JUnit injects a fresh temporary directory here before each test and removes it afterwards,
     * so a write() in one test leaves nothing behind for the next.
     */
    @TempDir
    lateinit var dir: Path

    private val project = mapOf(
        "site/manage.py" to """
            import os
            import sys

            if __name__ == "__main__":
                os.environ.setdefault("DJANGO_SETTINGS_MODULE", "mysite.settings")
                from django.core.management import execute_from_command_line
                execute_from_command_line(sys.argv)
        """,
        "site/mysite/__init__.py" to "",
        "site/mysite/settings.py" to """
            from pathlib import Path

            BASE_DIR = Path(__file__).resolve().parent.parent
            INSTALLED_APPS = ["django.contrib.admin", "blog"]
            ROOT_URLCONF = "mysite.urls"
            TEMPLATES = [
                {
                    "BACKEND": "django.template.backends.django.DjangoTemplates",
                    "DIRS": [BASE_DIR / "templates"],
                    "APP_DIRS": True,
                },
            ]
        """,
        "site/mysite/urls.py" to """
            from django.contrib import admin
            from django.urls import include, path

            urlpatterns = [
                path("admin/", admin.site.urls),
                path("blog/", include("blog.urls")),
            ]
        """,
        "site/blog/__init__.py" to "",
        "site/blog/models.py" to """
            from django.db import models

            class Post(models.Model):
                pass
        """,
        "site/blog/urls.py" to """
            from django.urls import path
            from . import views

            app_name = "blog"
            urlpatterns = [
                path("", views.index, name="index"),
                path("go/", views.go),
            ]
        """,
        "site/blog/views.py" to """
            from django.shortcuts import get_object_or_404, redirect, render
            from .models import Post

            def index(request):
                post = get_object_or_404(Post, pk=1)
                return render(request, "blog/index.html", {"post": post})

            def go(request):
                return redirect("blog:index")
        """,
        "site/blog/management/__init__.py" to "",
        "site/blog/management/commands/__init__.py" to "",
        "site/blog/management/commands/hello.py" to """
            from django.core.management.base import BaseCommand

            class Command(BaseCommand):
                pass
        """,
        "site/templates/base.html" to """
            <html>{% block content %}{% endblock %}</html>
        """,
        "site/blog/templates/blog/index.html" to """
            {% extends "base.html" %}
            {% load static %}
            {% block content %}
            {% include "blog/part.html" %}
            <a href="{% url 'blog:index' %}">home</a>
            {% endblock %}
        """,
        "site/blog/templates/blog/part.html" to "<p>part</p>",
    )

    /**
     * Only these keys are handed over as the file list, so files written later in a test
     * (blog/feeds.py) are not part of it.
     */
    private val files = project.keys.toList()
    /**
     * Paths resolve against dir, and any read error, such as a missing file, gives null.
     */
    private val read: (String) -> String? = { runCatching { Files.readString(dir.resolve(it)) }.getOrNull() }

    /**
     * Parent folders are created before each file is written.
     */
    private fun write() = project.forEach { (name, text) ->
        dir.resolve(name).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text.trimIndent()) }
    }

    @Test
    fun sitesGiveSettingsAppsCommandsAndLayout() {
        write()
        // single() fails unless exactly one site is found; its dir is the folder holding
        // manage.py.
        val site = DjangoSiteFinder.findSites(files, read).single()
        assertEquals("site mysite.settings mysite/settings.py", "${site.dir} ${site.project.settings?.module} ${site.project.settingsFile}")
        // An installed app with no folder in the project, like django.contrib.admin, has a null
        // folder.
        assertEquals(listOf("django.contrib.admin null", "blog blog"), site.project.apps.map { "${it.entry} ${it.folder}" })
        assertEquals(listOf("hello blog"), site.project.commands.map { "${it.name} ${it.app}" })
        assertEquals(listOf("site/blog"), site.appFolders)
        val layout = site.layout!!
        assertEquals("mysite.urls [templates] true", "${layout.rootUrlconf} ${layout.templateDirs} ${layout.appDirs}")
    }

    @Test
    fun urlTreeFollowsIncludesAndResolvesViews() {
        write()
        val site = DjangoSiteFinder.findSites(files, read).single()
        // The resolver works on paths relative to the site, so "site/" is stripped from the list
        // and added back when reading.
        val conf = UrlConfResolver(site, files.map { it.removePrefix("site/") }) { read("site/$it") }.buildUrlConf()
        // The include row keeps its own line (mysite/urls.py:6), and the included blog routes
        // follow it with "/blog/" prefixed: "" becomes /blog/ and "go/" becomes /blog/go/. Views
        // resolve to their def lines, 4 for index and 8 for go.
        assertEquals(
            listOf(
                "/admin/ null site/mysite/urls.py:5 null",
                "/blog/ null site/mysite/urls.py:6 null",
                "/blog/ blog:index site/blog/urls.py:6 site/blog/views.py:4",
                "/blog/go/ null site/blog/urls.py:7 site/blog/views.py:8",
            ),
            conf.walk().map { url ->
                "${url.path} ${url.qualifiedName} ${url.file}:${url.line} ${url.view?.definition?.let { "${it.file}:${it.line}" }}"
            }.toList(),
        )
        // Only the row that calls include() carries the included module.
        assertEquals(listOf(null, "blog.urls", null, null), conf.walk().map { it.include }.toList())
    }

    @Test
    fun templateIndexNavigatesTemplatesAndUrlNames() {
        write()
        val index = DjangoTemplateIndex(files, read)
        val views = read("site/blog/views.py")!!
        // The offset lands two characters into the "blog/index.html" literal, so exactly one
        // reference covers it.
        val ref = index.scanFile("site/blog/views.py", views).single { it.covers(views.indexOf("blog/index.html") + 2) }
        assertEquals(listOf("site/blog/templates/blog/index.html"), index.resolveTargets(ref))
        // The enclosing function and its def line are reported for the reference.
        assertEquals("index 4", "${ref.container} ${ref.containerLine}")
        // The url tag's 'blog:index' is scanned as a reference too, but it names no template file,
        // so it resolves to an empty list.
        assertEquals(
            listOf("base.html -> [site/templates/base.html]", "blog/part.html -> [site/blog/templates/blog/part.html]", "blog:index -> []"),
            index.htmlTemplateRefs.map { "${it.value} -> ${index.resolveTargets(it)}" },
        )
        // base.html is reached through the {% extends %} in index.html.
        assertEquals(listOf("site/blog/templates/blog/index.html"), index.findIncludingRefs("site/templates/base.html").map { it.file })
        assertEquals(listOf("site/blog/urls.py:6"), index.findUrlsByName("blog:index", "site/blog/views.py").map { "${it.file}:${it.line}" })
        // redirect("blog:index") in go counts as a reverse; the url tag counts under its enclosing
        // block, content.
        assertEquals(listOf("reverse go", "url block content"), index.findUrlRefs("blog:index").map { "${it.kind} ${it.container}" })
        // A Flask app's template_folder, given as a string literal, is where its templates resolve.
        val flask = "from flask import Flask, render_template\napp = Flask(__name__, template_folder=\"views\")\n\ndef home():\n    return render_template(\"page.html\")\n"
        // Only app.py is answered from memory; every other path still goes to the disk through
        // read.
        val flaskIndex = DjangoTemplateIndex(files + listOf("web/app.py", "web/views/page.html")) { if (it == "web/app.py") flask else read(it) }
        assertEquals(listOf("web/views/page.html"), flaskIndex.resolveTargets(flaskIndex.scanFile("web/app.py", flask).single()))
        val (base, definitions) = index.findDefinitions("site/blog/views.py")
        // Post's definition spans the class line and its pass line, 3 to 4 of models.py.
        assertEquals("site blog/models.py:3-4", "$base " + definitions.findDefinition("blog/views.py", "Post")?.let { "${it.file}:${it.line}-${it.endLine}" })
        // A plain `import blog` reaches what blog's own __init__.py defines.
        Files.writeString(dir.resolve("site/blog/__init__.py"), "def ready():\n    pass\n")
        Files.writeString(dir.resolve("site/blog/feeds.py"), "import blog\n")
        assertEquals("blog/__init__.py:1", definitions.findDefinition("blog/feeds.py", "blog.ready")?.let { "${it.file}:${it.line}" })
    }

    @Test
    fun pageForAViewLineTracesRoutesTemplatesAndModels() {
        write()
        val pages = PythonPages(DjangoTemplateIndex(files, read))
        val page = pages.pageFor("site/blog/views.py", 5)!!
        assertEquals("index", page.subject)
        assertEquals(listOf("/blog/ site/blog/urls.py:6 blog:index"), page.routes.map { "${it.label} ${it.file}:${it.line} ${it.detail}" })
        assertEquals(listOf("index site/blog/views.py:4"), page.views.map { "${it.label} ${it.file}:${it.line}" })
        assertEquals(
            listOf("blog/index.html renders", "blog/part.html included by blog/index.html", "base.html extended by blog/index.html"),
            page.templates.map { "${it.label} ${it.detail}" },
        )
        // Post counts as queried because index passes it to get_object_or_404.
        assertEquals(listOf("Post site/blog/models.py:3 queried"), page.models.map { "${it.label} ${it.file}:${it.line} ${it.detail}" })
        // The page is the same from the URL line and from the template line; only the subject
        // changes.
        assertEquals(page.copy(subject = "/blog/"), pages.pageFor("site/blog/urls.py", 6))
        assertEquals(page.copy(subject = "blog/index.html"), pages.pageFor("site/blog/templates/blog/index.html", 1))
    }

    @Test
    fun urlTreeMarksUnreadableGuardedAndNestedRoutes() {
        // After trimIndent the lines run: urlpatterns opens on 5, the three routes sit on 6 to 8,
        // and the two DEBUG edits are on 11 and 12.
        val urls = """
            from django.conf import settings
            from django.urls import path
            from . import views

            urlpatterns = [
                path(views.PREFIX + "a/", views.a),
                path("b/"),
                path("api/", [path("v1/", views.a, name="v1")]),
            ]
            if settings.DEBUG:
                urlpatterns += [path("debug/", views.a)]
                urlpatterns = [path("top/", views.a)] + urlpatterns
        """.trimIndent()
        // manage.py points at the settings module conf, whose ROOT_URLCONF is urls; all files sit
        // at the top level, so no prefix is stripped.
        val sources = mapOf("manage.py" to "import django\nos.environ.setdefault(\"DJANGO_SETTINGS_MODULE\", \"conf\")\n", "conf.py" to "ROOT_URLCONF = \"urls\"\n", "urls.py" to urls, "views.py" to "def a(request):\n    pass\n")
        val site = DjangoSiteFinder.findSites(sources.keys.toList(), sources::get).single()
        val conf = UrlConfResolver(site, sources.keys.toList(), sources::get).buildUrlConf()
        assertEquals(
            listOf(
                "/top/ 12 true null 1",
                "/ 6 false Its route is made by code, so its URL is not known. null",
                "/b/ 7 false It names no view. null",
                "/api/ 8 false null null",
                "/api/v1/ 8 false null 1",
                "/debug/ 11 true null 1",
            ),
            conf.walk().map { "${it.path} ${it.line} ${it.conditional} ${it.note} ${it.view?.definition?.line}" }.toList(),
        )
    }
}
