/*
 * EventBus payload pairing an integer code with optional data; BaseViewModel posts code 99 when
 * offline.
 */
package tools.event

class MessageEvent<T>(val code: Int, val data: T?)
