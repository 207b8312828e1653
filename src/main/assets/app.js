// Shared by all pages: the functions that MainActivity calls with javascript: URLs.
function v(id) { return document.getElementById(id).value; }

function show(name, args) {
	var p = document.createElement('p');
	p.textContent = name + ': ' + Array.prototype.join.call(args, ' | ');
	document.getElementById('out').appendChild(p);
}

['getNextStop', 'getNextDir', 'getNextRoute', 'showBusCurrentPos', 'returnXML', 'uplohey2', 'load2', 'end2',
	'input', 'checkserver', 'trcuser_pro', 'firmuser', 'impor', 'searchrec', 'showlocation'].forEach(function (n) {
	window[n] = function () { show(n, arguments); };
});

function showbus(link, realtime) {
	document.getElementById('out').innerHTML += '<p>' + link + ' ' + realtime + '</p>';
}

function save(name, filename, status) {
	android.generateNoteOnSD(filename + '.txt', name);
	android.getfilelist();
}

function reSort(list) {
	var ul = document.getElementById('files'), labels = ul.getAttribute('data-labels').split(',');
	ul.innerHTML = '';
	list.split(',').forEach(function (f) {
		if (!f) return;
		var base = f.replace(/\.txt$/, ''), li = document.createElement('li');
		li.textContent = f + ' ';
		[function () { android.gettrack(f); },
			function () { android.importtrack(base); },
			function () { var n = prompt(labels[2], base); if (n) android.generateNoteOnSDForRename(base, n); },
			function () { android.deletefromsdcard(f); android.getfilelist(); }].forEach(function (act, i) {
			var b = document.createElement('button');
			b.textContent = labels[i];
			b.onclick = act;
			li.appendChild(b);
		});
		ul.appendChild(li);
	});
}
