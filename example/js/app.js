console.log(App.util.twice(21));
