package cyou.joiplay.joiplay.httpd

/**
 * Has no members or state.
 */
class Server {


}
