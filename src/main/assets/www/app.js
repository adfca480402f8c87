console.log( 'Hello from the JavaScript app' );
var name = bridge.create( 'TextInput', { text: 'Name', enterKeyAction: 'next' } );
var mail = bridge.create( 'TextInput', { text: 'Mail', keepFocus: true, enterKeyAction: 'done' } );
[ name, mail ].forEach( function( id ) {
  bridge.listen( id, 'focus', function() { console.info( bridge.get( id, 'text' ) + ' focused' ); } );
} );
var video = bridge.create( 'Video', { url: 'file:///android_asset/www/video.mp4', autoPlay: false } );
bridge.listen( video, 'stateChanged', function( event ) { console.debug( 'video ' + event.state ); } );
console.warn( 'Created ' + [ name, mail, video ].join( ', ' ) );
