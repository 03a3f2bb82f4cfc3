// Runs the app's bridge.js (argv[2]) as the agent page would, with a blob of text argv[5] behind
// the URL argv[3], delivers the app's saveBlob event for it, and prints what the script posted.
const fs = require('fs');
const vm = require('vm');
const [script, url, name, text] = process.argv.slice(2);
const posted = [];
const listeners = [];
global.window = {
  AlbeniaAndroid: {
    postMessage: (message) => {
      posted.push(JSON.parse(message));
      if (posted[posted.length - 1].t === 'save-end') console.log(JSON.stringify(posted));
    },
  },
  addEventListener: (type, listener) => { if (type === 'albenia') listeners.push(listener); },
};
global.fetch = async (target) => ({ blob: async () => new Blob([target === url ? text : ''], { type: 'text/plain' }) });
global.FileReader = class {
  readAsDataURL(blob) {
    blob.arrayBuffer().then((buffer) => {
      this.result = 'data:' + blob.type + ';base64,' + Buffer.from(buffer).toString('base64');
      this.onload();
    });
  }
};
vm.runInThisContext(fs.readFileSync(script, 'utf8'));
listeners.forEach((listener) => listener({ detail: ['saveBlob', url, name] }));
