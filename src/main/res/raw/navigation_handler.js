// Injected into the web page after each load. Reports in-page navigation to the app through the
// "button" interface: next() for each step forward, previous() for each step back.
(function () {
    if (window.navigationHandlerInstalled) {
        return;
    }
    window.navigationHandlerInstalled = true;
    var depth = (history.state && history.state.navigationDepth) || 0;
    var pushState = history.pushState;
    history.pushState = function (state, title, url) {
        depth += 1;
        var tagged = Object.assign({}, state, { navigationDepth: depth });
        pushState.call(history, tagged, title, url);
        button.next();
    };
    window.addEventListener('popstate', function (event) {
        var target = (event.state && event.state.navigationDepth) || 0;
        for (; depth > target; depth--) {
            button.previous();
        }
        for (; depth < target; depth++) {
            button.next();
        }
    });
})();
