// A page's calls, one per line, run by the host (README: Start). Needs the stand-in lock server
// on port 8080 with no key: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.LockServer -Dexec.args=8080
moduleSmartLock.btstatus({})
moduleSmartLock.sethost({"host": "http://127.0.0.1:8080/"})
moduleSmartLock.showAlert({"msg": "Hello"})
tap()
