rem Rewritten by Signer on every run: call "<MSWordScript.wsf>" "<doc>" "<info>"
exit
