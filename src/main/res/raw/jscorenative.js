// Bundled script resource: the app loads the current script from the server (ServiceTypeGetResource).
