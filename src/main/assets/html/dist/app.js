// Helpers of the web pages: JSON calls on the app's /api and a session cookie that the phone lists.
if (!document.cookie.match(/(^|; )session=/)) {
  document.cookie = 'session=' + Math.random().toString(36).slice(2, 10) + '; path=/';
}

function api(method, path, body) {
  var options = { method: method, headers: {} };
  if (body instanceof Blob || body instanceof ArrayBuffer) {
    options.body = body;
  } else if (body !== undefined) {
    options.headers['Content-Type'] = 'application/json; charset=utf-8';
    options.body = JSON.stringify(body);
  }
  return fetch('/api' + path, options).then(function (r) {
    if (!r.ok) throw new Error(method + ' ' + path + ': ' + r.status);
    return r.json();
  });
}

function el(tag, attrs, children) {
  var e = document.createElement(tag);
  for (var k in attrs || {}) {
    if (k.indexOf('on') === 0) e.addEventListener(k.slice(2), attrs[k]); else e.setAttribute(k, attrs[k]);
  }
  (children || []).forEach(function (c) { e.append(c instanceof Node ? c : document.createTextNode(c == null ? '' : c)); });
  return e;
}

function say(text) { document.getElementById('message').textContent = text || ''; }
function fail(err) { say(err.message); }
function param(name) { return new URLSearchParams(location.search).get(name); }

// Reads the named inputs of a form into an object; checkboxes give booleans.
function formData(form) {
  var data = {};
  Array.prototype.forEach.call(form.elements, function (i) {
    if (i.name) data[i.name] = i.type === 'checkbox' ? i.checked : i.value;
  });
  return data;
}

function fillForm(form, data) {
  Array.prototype.forEach.call(form.elements, function (i) {
    if (i.name && data[i.name] !== undefined) {
      if (i.type === 'checkbox') i.checked = !!data[i.name]; else i.value = data[i.name];
    }
  });
}

// Polls a task until it is done and shows its message.
function pollTask(task) {
  say(task.message);
  if (!task.done) {
    api('GET', '/task/' + task.id).then(pollTask).catch(fail);
  }
}
