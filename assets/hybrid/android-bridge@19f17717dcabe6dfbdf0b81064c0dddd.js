/*
 * Page side of the hybrid bridge. HyPRWebView reads this file and the web view injects it into
 * each page, again on progress events, so a second run keeps the bridge already there.
 * A call to native goes out as prompt(frame, '__bridge__'); native answers through
 * WebViewJavascriptBridge._android2js(text).
 */
(function () {
    if (window.WebViewJavascriptBridge && window.WebViewJavascriptBridge._android2js) {
        return;
    }

    var callbacks = {};
    var handlers = {};
    var uniqueId = 0;

    function send(frame) {
        prompt(JSON.stringify(frame), '__bridge__');
    }

    /* Calls a native handler; callback gets the answer's responseData {ret, errcode, errmsg, data}. */
    function invoke(handlerName, data, callback) {
        uniqueId += 1;
        var callbackId = 'js_' + uniqueId + '_' + new Date().getTime();
        if (typeof callback === 'function') {
            callbacks[callbackId] = callback;
        }
        send({handlerName: handlerName, callbackId: callbackId, data: data});
    }

    /* Serves a native request by name; handler gets the request's data and returns the answer. */
    function register(handlerName, handler) {
        handlers[handlerName] = handler;
    }

    /* A frame with responseId answers a pending invoke; one with handlerName is a native request. */
    function android2js(text) {
        if (!text) {
            return;
        }
        var frame = JSON.parse(text);
        if (frame.responseId) {
            var callback = callbacks[frame.responseId];
            if (callback) {
                delete callbacks[frame.responseId];
                callback(frame.responseData);
            }
        } else if (frame.handlerName) {
            var handler = handlers[frame.handlerName];
            if (handler) {
                send({responseId: frame.callbackId, responseData: {data: handler(frame.data)}});
            }
        }
    }

    window.WebViewJavascriptBridge = {
        invoke: invoke,
        register: register,
        _android2js: android2js
    };
})();
