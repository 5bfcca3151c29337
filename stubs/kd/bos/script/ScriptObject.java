// Stand-in for the platform's script object marker: a Java object that scripts may use.
package kd.bos.script;

public interface ScriptObject {
}
