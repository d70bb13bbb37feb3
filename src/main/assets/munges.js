// Injected by WebViewActivity once the Intel page has loaded: the page's script name
// gen_dashboard_<version>.js carries the version that every request must send as "v".
(function () {
    var version;
    var scripts = document.getElementsByTagName('script');
    for (var i = 0; i < scripts.length; i++) {
        var found = /gen_dashboard_(\w+)\.js/.exec(scripts[i].src);
        if (found) {
            version = found[1];
            break;
        }
    }
    javatojs.getVersion(String(version));
})();
