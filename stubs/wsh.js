// Stand-in for Windows Script Host, which these machines lack: runs the JScript of a .wsf file's job
// with the objects it uses: WScript (its arguments, Echo, Quit), Scripting.FileSystemObject, which reads
// text as ANSI, that is GBK as on a Chinese Windows, and Word.Application, the Word stand-in word.js.
// Usage: node wsh.js SCRIPT.wsf ARG...
var fs = require('fs');

var args = process.argv.slice(3);
var job = /<script language="JScript">([\s\S]*?)<\/script>/i.exec(fs.readFileSync(process.argv[2], 'utf8'));

var WScript = {
	Arguments: {
		Item: function (i) {
			return args[i];
		}
	},
	Echo: function () {
		console.log(Array.prototype.join.call(arguments, ' '));
	},
	Quit: function (code) {
		process.exit(code || 0);
	}
};

function ActiveXObject(progId) {
	if (progId === 'Scripting.FileSystemObject') {
		return {
			OpenTextFile: function (file) {
				var text = new TextDecoder('gbk').decode(fs.readFileSync(file));
				return {
					ReadAll: function () {
						return text;
					},
					Close: function () {}
				};
			}
		};
	}
	if (progId === 'Word.Application') {
		return new (require('./word.js'))();
	}
	throw new Error('Automation server can\'t create object: ' + progId);
}

new Function('WScript', 'ActiveXObject', job[1])(WScript, ActiveXObject);
