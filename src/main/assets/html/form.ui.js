// The form that FormPage shows. The app calls Form.init(items, disabled), Form.disable(disabled)
// and Form.setPhoto(id, base64, type); the page answers through shell:// links: selectphoto-_____-id,
// deletephoto-_____-id, send-_____-<base64 of the items with their answers> and invalid.
// An item: {id, type: text|email|textarea|radio|checkbox|photo, question, required: "Yes"|"No",
// options: [..] for radio and checkbox, image: a content path (filelist gives its remote url)}.
var Form = (function () {
    var items = [];
    var root = document.getElementById('form');

    function shell(action, argument) {
        window.location.href = 'shell://' + action + (argument === undefined ? '' : '-_____-' + argument);
    }

    function element(tag, className, text) {
        var e = document.createElement(tag);
        if (className) e.className = className;
        if (text) e.appendChild(document.createTextNode(text));
        return e;
    }

    function input(item, type, name, value) {
        var e = element(type === 'textarea' ? 'textarea' : 'input');
        if (type !== 'textarea') e.type = type;
        e.name = name;
        if (value !== undefined) e.value = value;
        e.onchange = e.onkeyup = function () { item.answer = readAnswer(item); };
        return e;
    }

    function readAnswer(item) {
        var fields = item.view.querySelectorAll('input, textarea'), values = [];
        for (var i = 0; i < fields.length; i++) {
            var f = fields[i];
            if ((f.type !== 'radio' && f.type !== 'checkbox') || f.checked) values.push(f.value);
        }
        return item.type === 'checkbox' ? values : (values[0] || '');
    }

    function addImage(view, path) {
        var img = element('img');
        // A file that is not on the device yet is loaded from the server.
        img.onerror = function () { if (filelist[path] && img.src !== filelist[path]) img.src = filelist[path]; };
        img.src = path;
        view.appendChild(img);
    }

    function render(item) {
        var view = element('div', 'item');
        item.view = view;
        view.appendChild(element('label', 'question' + (item.required === 'Yes' ? ' required' : ''), item.question));
        if (item.image) addImage(view, item.image);
        var name = 'item' + item.id;
        if (item.type === 'radio' || item.type === 'checkbox') {
            (item.options || []).forEach(function (option) {
                var label = element('label', 'option');
                label.appendChild(input(item, item.type, name, option));
                label.appendChild(document.createTextNode(' ' + option));
                view.appendChild(label);
            });
        } else if (item.type === 'photo') {
            var preview = element('img');
            preview.style.display = 'none';
            var add = element('button', null, 'Add photo'), remove = element('button', null, 'Remove photo');
            remove.style.display = 'none';
            add.onclick = function () { shell('selectphoto', item.id); };
            remove.onclick = function () {
                item.answer = '';
                preview.style.display = remove.style.display = 'none';
                add.style.display = '';
                shell('deletephoto', item.id);
            };
            item.showPhoto = function (src) {
                preview.src = src;
                item.answer = 'photo';
                preview.style.display = remove.style.display = '';
                add.style.display = 'none';
            };
            view.appendChild(preview);
            view.appendChild(add);
            view.appendChild(remove);
        } else if (item.type) {
            view.appendChild(input(item, item.type === 'textarea' ? 'textarea' : item.type === 'email' ? 'email' : 'text', name));
        }
        return view;
    }

    function send() {
        var complete = true;
        items.forEach(function (item) {
            item.answer = item.type === 'photo' ? (item.answer || '') : readAnswer(item);
            var missing = item.required === 'Yes' && item.answer.length === 0;
            item.view.className = missing ? 'item missing' : 'item';
            if (missing) complete = false;
        });
        if (!complete) return shell('invalid');
        var answers = items.map(function (item) {
            var copy = {};
            for (var key in item) if (key !== 'view' && key !== 'showPhoto') copy[key] = item[key];
            return copy;
        });
        shell('send', encodeURIComponent(btoa(unescape(encodeURIComponent(JSON.stringify(answers))))));
    }

    function disable(disabled) {
        var controls = root.querySelectorAll('input, textarea, button');
        for (var i = 0; i < controls.length; i++) controls[i].disabled = disabled;
    }

    return {
        init: function (data, disabled) {
            items = data;
            root.innerHTML = '';
            items.forEach(function (item) { root.appendChild(render(item)); });
            var button = element('button', 'send', 'Send');
            button.onclick = send;
            root.appendChild(button);
            disable(disabled);
        },
        disable: disable,
        setPhoto: function (id, base64, type) {
            items.forEach(function (item) {
                if (String(item.id) === String(id) && item.showPhoto) item.showPhoto('data:image/' + type + ';base64,' + base64);
            });
        }
    };
})();
