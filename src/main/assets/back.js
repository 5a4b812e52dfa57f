// Run when the back key is pressed. A page that handles back itself defines window.onNativeBack
// and then calls JeeneeAndroid.goBack(doBrowserBack); otherwise the browser history decides.
(function () {
    if (typeof window.onNativeBack === 'function') {
        window.onNativeBack();
    } else {
        window.JeeneeAndroid.goBack(window.history.length > 1);
    }
})();
