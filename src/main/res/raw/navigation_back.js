// Injected into the web page when the user presses back while the page has its own history.
window.history.back();
