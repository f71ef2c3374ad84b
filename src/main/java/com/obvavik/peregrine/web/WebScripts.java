/*
 * Holds the CSS and JavaScript snippets the browser injects into pages, each exposed through a
 * getter, plus two builders. buildStyleInjection turns CSS into script that appends a style
 * element to the page head. Script snippets run directly. Some return a value, such as page
 * source, icon URLs or header colour. Others replace page APIs with stubs that write fixed-format
 * console messages instead of acting. Every snippet is a constant string with no state of its own.
 */
package com.obvavik.peregrine.web;

import kotlin.text.StringsKt;

public final class WebScripts {
    public final String getTapHighlightCss() {
        return tapHighlightCss;
    }

    /**
     * Trims the common indent and any "|" margins and removes line breaks, since a double-quoted
     * JavaScript string cannot hold them. It then escapes double quotes and embeds the result as
     * the style text. For CSS a{content:"x"} the script gets style.innerHTML = "a{content:\"x\"}".
     * The page needs a head element for the append to succeed.
     */
    public final String buildStyleInjection(String css) {
        return "var style = document.createElement(\"style\");\n" +
                "style.innerHTML = \"" +
                StringsKt.replace(StringsKt.replace(StringsKt.trimMargin(StringsKt.trimIndent(css),
                        "|"),
                        "\n", "", false),
                        "\"", "\\\"", false) +
                "\";\n" +
                "document.querySelector(\"head\").appendChild(style);";
    }

    public final String getLinkWarningCss() {
        return linkWarningCss;
    }

    /**
     * voices is inserted unquoted as the expression getVoices returns, so it must itself be valid
     * JavaScript, such as "[]". speak logs a three-line "TTS" message with text, lang and voiceURI
     * only when the text is non-empty. An utterance is a plain object with empty lang and
     * voiceURI.
     */
    public final String buildSpeechScript(String voices) {
        return "\n" +
                "        function SpeechSynthesisUtterance(newText = \"\"){\n" +
                "            return {text:newText, lang:\"\", voiceURI:\"\"};\n" +
                "        }\n" +
                "        function SpeechSynthesis(){\n" +
                "            this.speak = function(ssu){\n" +
                "                if(ssu.text) console.log(\"TTS\\ntext:\" + ssu.text + \"\\nlang:\" + ssu.lang + \"\\nvoiceURI:\" + ssu.voiceURI);\n" +
                "            };\n" +
                "            this.getVoices = function(){\n" +
                "                return " + voices + ";\n" +
                "            };\n" +
                "        }\n" +
                "        var speechSynthesis = new SpeechSynthesis();\n" +
                "        ";
    }

    public final String getHtmlSourceScript() {
        return htmlSourceScript;
    }

    public final String getIconsScript() {
        return iconsScript;
    }

    public final String getHeaderColorScript() {
        return headerColorScript;
    }

    public final String getFullscreenPolyfill() {
        return fullscreenPolyfill;
    }

    public final String getNotificationPolyfill() {
        return notificationPolyfill;
    }

    public final String getOrientationPolyfill() {
        return orientationPolyfill;
    }

    public final String getShareScript() {
        return shareScript;
    }

    public final String getMaterialDarkCss() {
        return materialDarkCss;
    }

    public final String getDarkThemeCss() {
        return darkThemeCss;
    }

    public final String getMaterialClassScript() {
        return materialClassScript;
    }

    public final String getTranslateCss() {
        return translateCss;
    }

    public final String getViewportScript() {
        return viewportScript;
    }

    public final String getTranslateScript() {
        return translateScript;
    }

    /**
     * Makes the tap highlight fully transparent and removes the focus outline on every element.
     */
    private static final String tapHighlightCss = "\n" +
            "        * { -webkit-tap-highlight-color:rgba(255, 255, 255, 0); }\n" +
            "        *:focus { outline:none; }\n" +
            "        ";
    private static final String linkWarningCss = "\n" +
            "        a[href^=\"http://\"]:before {\n" +
            "            content:\"\\u26A0\\uFE0F\" !important;\n" +
            "            color:red !important;\n" +
            "            font-weight:normal !important;\n" +
            "            text-decoration:none !important;\n" +
            "        }\n" +
            "        ";
    /**
     * Returns the whole document markup passed through encodeURI, so the receiver must decode it
     * to get the source.
     */
    private static final String htmlSourceScript = "\n" +
            "        (function(){\n" +
            "            return encodeURI(document.querySelector('html').outerHTML);\n" +
            "        })();\n" +
            "        ";
    /**
     * Gathers image URLs from the listed meta tags first, then from the icon link tags, and
     * returns them as one array in that order. Duplicates are kept, and a page with none yields an
     * empty array.
     */
    private static final String iconsScript = "\n" +
            "        (function(){\n" +
            "        var icons = [];\n" +
            "        function addMetaContent(name, mArray){\n" +
            "            if(document.querySelector(\"meta[\" + name + \"]\")) [].slice.call(document.querySelectorAll(\"meta[\" + name + \"]\")).forEach(function(element){mArray.push(element.content);});\n" +
            "        }\n" +
            "        function addLinkHref(name, mArray){\n" +
            "            if(document.querySelector(\"link[\" + name + \"]\")) [].slice.call(document.querySelectorAll(\"link[\" + name + \"]\")).forEach(function(element){mArray.push(element.href);});\n" +
            "        }\n" +
            "        [\"name='twitter:image'\", \"property='og:image'\", \"name='msapplication-square310x310logo'\", \"name='msapplication-wide310x150logo'\",\n" +
            "        \"name='msapplication-square150x150logo'\", \"name='msapplication-square70x70logo'\", \"name='msapplication-TileImage'\", \"itemprop='image'\"].forEach(function(iName){ addMetaContent(iName, icons); });\n" +
            "        [\"rel='icon'\", \"rel='shortcut icon'\", \"rel='apple-touch-icon'\", \"rel='apple-touch-icon-precomposed'\"].forEach(function(iName){ addLinkHref(iName, icons); });\n" +
            "        return icons;\n" +
            "        })();\n" +
            "        ";
    /**
     * Returns the first non-transparent computed background among the header-like selectors,
     * checked in array order. Failing that, it returns the theme-color meta, then the tile colour
     * meta, then the body background. If none apply, the function returns undefined.
     */
    private static final String headerColorScript = "\n" +
            "        (function(){\n" +
            "        var array = [\"header\", \".header\", \"#header\", \"#menubar\", \"nav\", \".navbar\", \"._muc\"];\n" +
            "        for(var i = 0; i < array.length; i++){\n" +
            "            if(document.querySelector(array[i]) && getComputedStyle(document.querySelector(array[i])).backgroundColor && getComputedStyle(document.querySelector(array[i])).backgroundColor != \"rgba(0, 0, 0, 0)\")\n" +
            "                return getComputedStyle(document.querySelector(array[i])).backgroundColor;\n" +
            "        }\n" +
            "        if(document.querySelector(\"[name='theme-color']\"))\n" +
            "            return document.querySelector(\"[name='theme-color']\").content;\n" +
            "        if(document.querySelector(\"[name='msapplication-TileColor']\"))\n" +
            "            return document.querySelector(\"[name='msapplication-TileColor']\").content;\n" +
            "        if(getComputedStyle(document.body).backgroundColor && getComputedStyle(document.body).backgroundColor != \"rgba(0, 0, 0, 0)\")\n" +
            "            return getComputedStyle(document.body).backgroundColor;\n" +
            "        })();\n" +
            "        ";
    /**
     * Maps the standard fullscreen properties and methods onto their webkit-prefixed counterparts.
     */
    private static final String fullscreenPolyfill = "\n" +
            "        Object.defineProperty(document, \"fullscreen\", {get: function(){ return document.webkitIsFullScreen; } });\n" +
            "        Object.defineProperty(document, \"fullscreenEnabled\", {get: function(){ return document.webkitFullscreenEnabled; } });\n" +
            "        Object.defineProperty(document, \"fullscreenElement\", {get: function(){ return document.webkitFullscreenElement; } });\n" +
            "        document.exitFullscreen = function(){ document.webkitExitFullscreen(); };\n" +
            "        HTMLElement.prototype.requestFullscreen = function(){ return this.webkitRequestFullscreen(); };\n" +
            "        ";
    /**
     * Replaces Notification with a stub whose permission is always "granted". Its constructor logs
     * a "Notification" message with the title and body instead of showing anything.
     */
    private static final String notificationPolyfill = "\n" +
            "        function Notification(title = null, options = {}){\n" +
            "            this.permission = \"granted\";\n" +
            "            this.requestPermission = function(f){f(\"granted\");};\n" +
            "            if(title) console.log(\"Notification\\ntitle:\" + title + \"\\ntext:\" + (options.body || \"\"));\n" +
            "        }\n" +
            "        Object.defineProperty(Notification, \"requestPermission\", {value: function(f){f(\"granted\");} });\n" +
            "        Object.defineProperty(Notification, \"permission\", {get: function(){return \"granted\";} });\n" +
            "        ";
    /**
     * Adds only the parts of screen.orientation that are missing. lock logs "orientation:"
     * followed by the requested value, and unlock logs "orientation:user".
     */
    private static final String orientationPolyfill = "\n" +
            "        if(!screen.orientation) screen.orientation = {};\n" +
            "        if(!screen.orientation.lock) screen.orientation.lock = function(orientation){ console.log(\"orientation:\" + orientation); };\n" +
            "        if(!screen.orientation.unlock) screen.orientation.unlock = function(){ console.log(\"orientation:user\"); };\n" +
            "        ";
    /**
     * Replaces navigator.share with a logger. It writes a "Share" message only when url or text is
     * non-empty, and uses the page address when url is empty.
     */
    private static final String shareScript = "\n" +
            "        navigator.share = function(options){\n" +
            "            var title = (options.title || \"\");\n" +
            "            var text = (options.text || \"\");\n" +
            "            var url = (options.url || \"\");\n" +
            "            if(url != \"\" || text != \"\") console.log(\"Share\\ntitle:\" + title + \"\\ntext:\" + text + \"\\nurl:\" + (url == \"\" ? window.location.href : url));\n" +
            "        };\n" +
            "        ";
    /**
     * Dark overrides for Material Design Lite elements: light borders and labels, and white card
     * text on a dark card background.
     */
    private static final String materialDarkCss = "\n" +
            "        .mdl-layout__drawer{ border:0; }\n" +
            "        .mdl-checkbox__box-outline, .mdl-radio__outer-circle{ border:2px solid rgba(255,255,255,.7); }\n" +
            "        .mdl-textfield__input{ border-bottom:1px solid rgba(255,255,255,.5); }\n" +
            "        .mdl-textfield__label{ color:rgba(255,255,255,.5); }\n" +
            "        .mdl-card{ background:#424242; }\n" +
            "        .mdl-card *{ color:#FFFFFF; }\n" +
            "        ";
    /**
     * Forces white text on black for all elements, with green links and buttons. Inline and text
     * elements get transparent backgrounds so their parent's black shows through.
     */
    private static final String darkThemeCss = "\n" +
            "        *{\n" +
            "            color:#FFFFFF !important;\n" +
            "            background-color:#000000 !important;\n" +
            "        }\n" +
            "        a{ color:#8bc34a !important }\n" +
            "        button{ background-color:#8bc34a !important; }\n" +
            "        span, p, i, b, strong, h1, h2, h3, h4, h5, h6, a, img, br{ background-color:rgba(0,0,0,0) !important; }\n" +
            "        ";
    /**
     * Appends the colour classes only to the first element matching each selector, since
     * querySelector returns one element. Missing elements are skipped.
     */
    private static final String materialClassScript = "\n" +
            "        function addClassToElement(e, c){\n" +
            "            if(document.querySelector(e)) document.querySelector(e).className += (\" \" + c);\n" +
            "        }\n" +
            "        addClassToElement(\"header\", \"mdl-color--grey-900 mdl-color-text--white\");\n" +
            "        addClassToElement(\".mdl-layout__tab-bar\", \"mdl-color--grey-900 mdl-color-text--white\");\n" +
            "        addClassToElement(\"main\", \"mdl-color--black mdl-color-text--white\");\n" +
            "        addClassToElement(\".mdl-layout__drawer\", \"mdl-color--grey-900 mdl-color-text--white\");\n" +
            "        addClassToElement(\".mdl-navigation\", \"mdl-color--grey-900 mdl-color-text--white\");\n" +
            "        ";
    /**
     * Hides the translate banner, keeps the body at the top, and pins the widget container to the
     * bottom right. Its id matches the one translateScript creates.
     */
    private static final String translateCss = "\n" +
            "        body{ top:0 !important; }\n" +
            "        body > .skiptranslate{ display:none; }\n" +
            "        #google_translate_element{\n" +
            "            position:fixed;\n" +
            "            bottom:0;\n" +
            "            right:0;\n" +
            "            z-index:100;\n" +
            "            background:#E0E0E0;\n" +
            "            border-radius:8px;\n" +
            "            padding:8px;\n" +
            "            margin:8px;\n" +
            "            box-shadow:0 1px 2px rgba(0,0,0,0.25);\n" +
            "        }\n" +
            "        ";
    /**
     * Creates the container the widget fills, defines the init function named by the loader URL's
     * cb parameter, then loads the translate script. The element id and the callback name must
     * match across these strings.
     */
    private static final String translateScript = "\n" +
            "        var div = document.createElement(\"div\");\n" +
            "        div.id = \"google_translate_element\";\n" +
            "        document.querySelector(\"body\").appendChild(div);\n" +
            "        function googleTranslateElementInit(){\n" +
            "            new google.translate.TranslateElement({pageLanguage:\"auto\", layout:google.translate.TranslateElement.InlineLayout.VERTICAL}, \"google_translate_element\");\n" +
            "        }\n" +
            "\n" +
            "        var script = document.createElement(\"script\");\n" +
            "        script.src = \"https://translate.google.com/translate_a/element.js?cb=googleTranslateElementInit\";\n" +
            "        document.querySelector(\"head\").appendChild(script);\n" +
            "        ";
    /**
     * Sets the body width and max width to the window's inner width at the moment the script runs;
     * later resizes do not update them.
     */
    private static final String viewportScript = "\n" +
            "        document.querySelector(\"body\").style.width = window.innerWidth + \"px\";\n" +
            "        document.querySelector(\"body\").style.maxWidth = window.innerWidth + \"px\";\n" +
            "        ";

    private WebScripts() {}

    public static final WebScripts instance = new WebScripts();
}
