// Stand-in for Microsoft Word (Word.Application), which these machines lack, under the Windows Script
// Host stand-in wsh.js: a plain object that prints each call it gets with its arguments and changes no
// document. Opening a document that is not there fails, as in Word. Only what MSWordScript.wsf calls is here.
var fs = require('fs');

function method(name, then) {
	return function () {
		var args = Array.prototype.slice.call(arguments);
		console.log('Word: ' + name + '(' + args.map(function (arg) {
			return JSON.stringify(arg);
		}).join(', ') + ')');
		return then && then.apply(null, args);
	};
}

function items(name, item) {
	return { Item: method(name + '.Item', function () {
		return item;
	}) };
}

module.exports = function Application() {
	this.Documents = {
		Open: method('Documents.Open', function (path) {
			if (!fs.existsSync(path)) {
				throw new Error('Word cannot open ' + path);
			}
			return {
				Sections: items('Sections', { Headers: items('Headers', { Shapes: { AddTextEffect: method('Shapes.AddTextEffect') } }) }),
				Save: method('Document.Save'),
				Close: method('Document.Close')
			};
		})
	};
	this.Quit = method('Quit');
};
