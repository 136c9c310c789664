// Stand-in for the Kingdee Cosmic platform (kd.bos): the value of a multi-language field, in memory, members this app calls only.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
