// The page-side half of the app bridge, run at document start after window.__albeniaApp.
// The app sends events as CustomEvent('albenia') with detail [name, values...]; this script answers
// "saveBlob" [url, name] by reading the blob and posting save-begin, save-chunk (base64) and
// save-end to AlbeniaAndroid. Every other event is left to the page.
(function () {
  var app = window.AlbeniaAndroid;
  if (!app) return;
  var CHUNK = 3 * 256 * 1024;
  var post = function (message) { app.postMessage(JSON.stringify(message)); };
  window.addEventListener('albenia', function (event) {
    var detail = event.detail || [];
    if (detail[0] !== 'saveBlob') return;
    fetch(detail[1]).then(function (response) { return response.blob(); }).then(function (blob) {
      var id = Date.now().toString(36) + Math.random().toString(36).slice(2, 8);
      post({ t: 'save-begin', id: id, name: detail[2] || '', mime: blob.type, size: blob.size });
      var send = function (at) {
        if (at >= blob.size) { post({ t: 'save-end', id: id }); return; }
        var reader = new FileReader();
        reader.onload = function () {
          var url = String(reader.result);
          post({ t: 'save-chunk', id: id, data: url.slice(url.indexOf(',') + 1) });
          send(at + CHUNK);
        };
        reader.readAsDataURL(blob.slice(at, at + CHUNK));
      };
      send(0);
    });
  });
})();
