// Run after the sign-in page was opened in an outside browser: tells the page, when it defines
// the hook, that sign-in goes on there and comes back through the app's login link.
(function () {
    if (typeof window.onNativeExternalLogin === 'function') {
        window.onNativeExternalLogin();
    }
})();
