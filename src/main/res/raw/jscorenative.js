// Bundled script resource: the app loads the current script from the server (ServiceTypeGetResource).
// checkDescription(text) answers "" when a payment's description may be sent, else the message to show:
// a description may not hold the keys that would break out of the text it is kept and sent in.
function checkDescription(text) {
    return /[<>"\\;]|--/.test(text) ? "The description may not contain < > \" \\ ; or --." : "";
}
